package atws.activity.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen that a single fragment screen hands over to in multi fragment mode (see
 * FragmentMode); it is started with no extras.
 */
public class MultiFragmentActivity extends AppCompatActivity {
}
