/*
 * Runnable posted by the HMS frame handler that sets the owner's status text to the face-too-close
 * message.
 */
package com.obrarel.ekyc110.faceliveness;

import sdk.StringRes;

class TooLargeMessage implements Runnable {

  final FaceLiveness owner;

  TooLargeMessage(FaceLiveness faceLiveness) {
    this.owner = faceLiveness;
  }

  @Override
  public void run() {
    owner.statusText.setText(StringRes.face_too_close);
  }
}
