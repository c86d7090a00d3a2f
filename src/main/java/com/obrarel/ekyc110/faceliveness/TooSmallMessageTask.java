/*
 * Runnable posted by onFrame when the face is not bigger than the inner box in some dimension,
 * showing the too-far prompt.
 */
package com.obrarel.ekyc110.faceliveness;

import resources.StringRes;

class TooSmallMessageTask implements Runnable {
    final FaceLivenessMatchingAuto owner;

    TooSmallMessageTask(FaceLivenessMatchingAuto owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.messageText.setText(StringRes.face_too_far);
    }
}
