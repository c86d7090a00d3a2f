/*
 * Runnable posted to the UI thread by onFrame when the face fails both guide boxes; it shows the
 * fit-face-in-frame prompt.
 */
package com.obrarel.ekyc110.faceliveness;

import resources.StringRes;

class NotInPositionMessageTask implements Runnable {
    final FaceLivenessMatchingAuto owner;

    NotInPositionMessageTask(FaceLivenessMatchingAuto owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.messageText.setText(StringRes.fit_face_in_frame);
    }
}
