package calvetia;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import atws.activity.pdf.PdfContractActivity;
import atws.app.R;

/**
 * Options menu of the probability screens: the options view of the layout opens it, and it holds
 * the help item that opens the intro pages.
 */
public class OptionsMenuHelper {
    private final Activity m_activity;

    public OptionsMenuHelper(final Activity activity, int optionsViewId) {
        m_activity = activity;
        View options = activity.findViewById(optionsViewId);
        if (options != null) {
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openOptionsMenu();
                }
            });
        }
    }

    public boolean inflateMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.help, Menu.NONE, R.string.HELP);
        return true;
    }

    public boolean prepareMenu(Menu menu) {
        return menu.hasVisibleItems();
    }

    public boolean handleItem(MenuItem item) {
        if (item.getItemId() == R.id.help) {
            PdfContractActivity.showPdfIntro(m_activity);
            return true;
        }
        return false;
    }
}
