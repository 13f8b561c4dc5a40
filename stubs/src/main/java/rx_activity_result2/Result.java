// Stand-in for RxActivityResult (rx_activity_result2), which no registry serves: the result of an
// intent started by RxActivityResult.
package rx_activity_result2;

import android.content.Intent;

/**
 * Carries one activity result's code and data intent.
 */
public class Result<T> {

    private final int resultCode;
    private final Intent data;

    Result(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int resultCode() {
        return resultCode;
    }

    public Intent data() {
        return data;
    }
}
