/*
 * Runnable for a face outside both guides; it shows the same face-not-detected text as
 * NoFaceMessage.
 */
package com.obrarel.ekyc110.faceliveness;

import sdk.StringRes;

class NotInPositionMessage implements Runnable {

  final FaceLiveness owner;

  NotInPositionMessage(FaceLiveness faceLiveness) {
    this.owner = faceLiveness;
  }

  @Override
  public void run() {
    owner.statusText.setText(StringRes.face_not_detected);
  }
}
