package fenrelia.locker.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import fenrelia.locker.R;

/**
 * Tells the user why the lockscreen did not start, from the errorcode extra: 500 or 501.
 */
public class ReportProblemActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(getIntent().getIntExtra("errorcode", 0) == 500 ? R.string.error_500 : R.string.error_501);
        setContentView(message);
    }
}
