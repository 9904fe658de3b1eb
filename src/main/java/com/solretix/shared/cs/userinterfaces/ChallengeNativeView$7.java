/*
 * Click listener for setZ.Cardinal. On each click it passes "Native Challenge Screen", "Cancel
 * pressed" and null to setTranslationY.cca_continue().cca_continue, then calls
 * ChallengeNativeView.access$8600 on the view given to the constructor.
 */
package com.solretix.shared.cs.userinterfaces;

import android.view.View;

import com.solretix.a.setTranslationY;
import com.solretix.a.setZ;

final class ChallengeNativeView$7 implements setZ.Cardinal {
    // Integrity counters; the null call in onClick() is never reached for these values
    private static int guardA = 0;
    private static int guardB = 1;
    private ChallengeNativeView challengeView;

    ChallengeNativeView$7(ChallengeNativeView challengeNativeView) {
        this.challengeView = challengeNativeView;
    }

    @Override
    public final void onClick(View view) {
        int i = guardB + 17;
        guardA = i % 128;
        setTranslationY.cca_continue().cca_continue("Native Challenge Screen", "Cancel pressed", null);
        ChallengeNativeView.access$8600(this.challengeView);
        // guardB is never written in this class, so i is always 1 + 17 = 18, which is even, and
        // the method returns here.
        if (i % 2 == 0) {
            return;
        }
        ((ChallengeNativeView$7) null).superHashCode();
        throw null;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
