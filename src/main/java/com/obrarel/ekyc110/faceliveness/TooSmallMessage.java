/*
 * Runnable posted by the HMS frame handler that sets the owner's status text to the face-too-far
 * message.
 */
package com.obrarel.ekyc110.faceliveness;

import sdk.StringRes;

class TooSmallMessage implements Runnable {

  final FaceLiveness owner;

  TooSmallMessage(FaceLiveness faceLiveness) {
    this.owner = faceLiveness;
  }

  @Override
  public void run() {
    owner.statusText.setText(StringRes.face_too_far);
  }
}
