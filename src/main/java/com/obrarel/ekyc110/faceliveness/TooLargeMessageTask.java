/*
 * Runnable posted by onFrame when the face exceeds the outer box in height or width, showing the
 * too-close prompt.
 */
package com.obrarel.ekyc110.faceliveness;

import resources.StringRes;

class TooLargeMessageTask implements Runnable {
    final FaceLivenessMatchingAuto owner;

    TooLargeMessageTask(FaceLivenessMatchingAuto owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.messageText.setText(StringRes.face_too_close);
    }
}
