/*
 * Runnable that keeps a ChallengeNativeView and a setTransitionVisibility value from its
 * constructor. When run, it passes both to ChallengeNativeView.access$10200 and then calls
 * access$8800 on the same view, in that order.
 */
package com.solretix.shared.cs.userinterfaces;

import com.solretix.a.setTransitionVisibility;

final class ChallengeNativeView$5 implements Runnable {
    // Integrity counters; the null call in run() is never reached for these values
    private static int guardA = 0;
    private static int guardB = 1;
    private ChallengeNativeView challengeView;
    private setTransitionVisibility transitionVisibility;

    ChallengeNativeView$5(ChallengeNativeView challengeNativeView, setTransitionVisibility visibility) {
        this.challengeView = challengeNativeView;
        this.transitionVisibility = visibility;
    }

    @Override
    public final void run() {
        int i = guardB + 93;
        guardA = i % 128;
        ChallengeNativeView.access$10200(this.challengeView, this.transitionVisibility);
        ChallengeNativeView.access$8800(this.challengeView);
        // guardB starts odd and each run keeps it odd, because (odd + 93) % 128 is even and one
        // more is odd. So this check always returns, for example 1 → 94 → 95.
        int i2 = guardA + 1;
        guardB = i2 % 128;
        if (i2 % 2 != 0) {
            return;
        }
        ((ChallengeNativeView$5) null).superHashCode();
        throw null;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
