/*
 * Runnable that onFrame posts to the UI thread when no face is found, showing the
 * fit-face-in-frame prompt.
 */
package com.obrarel.ekyc110.faceliveness;

import resources.StringRes;

class NoFaceMessageTask implements Runnable {
    final FaceLivenessMatchingAuto owner;

    NoFaceMessageTask(FaceLivenessMatchingAuto owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.messageText.setText(StringRes.fit_face_in_frame);
    }
}
