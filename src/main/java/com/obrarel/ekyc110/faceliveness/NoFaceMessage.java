/*
 * Runnable posted to the UI thread that sets the owner's status text to the face-not-detected
 * message.
 */
package com.obrarel.ekyc110.faceliveness;

import sdk.StringRes;

class NoFaceMessage implements Runnable {

  final FaceLiveness owner;

  NoFaceMessage(FaceLiveness faceLiveness) {
    this.owner = faceLiveness;
  }

  @Override
  public void run() {
    owner.statusText.setText(StringRes.face_not_detected);
  }
}
