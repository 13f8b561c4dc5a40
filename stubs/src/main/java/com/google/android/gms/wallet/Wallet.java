// Stand-in for the Google Pay wallet API (com.google.android.gms:play-services-wallet), which no registry
// serves: hands out a PaymentsClient that answers "not ready to pay", so Google Pay is never offered and
// nothing is paid.
package com.google.android.gms.wallet;

import android.content.Context;

public final class Wallet {

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        // The context goes unused in this stub; the real method uses it to reach Google Play
        // services.
        return new PaymentsClient(options);
    }

    /** Options of a payments client: the environment it would pay in. */
    public static final class WalletOptions {
        final int environment;

        WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
