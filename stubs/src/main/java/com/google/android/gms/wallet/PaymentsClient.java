// Stand-in for the Google Pay wallet API (com.google.android.gms:play-services-wallet), which no registry
// serves: a client on which Google Pay is never available, so isReadyToPay always answers false.
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {

    final Wallet.WalletOptions options;

    PaymentsClient(Wallet.WalletOptions options) {
        this.options = options;
    }

    /** A task already complete with false: the user is not ready to pay with Google Pay. */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        // The request is ignored here; the real client asks Google Play services, which may answer
        // true.
        return Tasks.forResult(false);
    }
}
