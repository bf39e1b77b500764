package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import atws.activity.partitions.PartitionedPortfolioPage;
import atws.app.LoggedInApp;
import atws.app.R;
import atws.app.UserSteps;
import server.PartitionsJob;
import server.Positions;
import server.State;

/**
 * The partitioned portfolio: the user whose login holds PARTITION_PORTFOLIO opens the
 * Portfolio page, which lists the stand-in's partitions as sections; a tap on the positions
 * section lists the account's positions under it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartitionedPortfolioTest {

    @Test
    public void portfolioPageListsPartitionsAndExpandsPositions() throws Exception {
        LoggedInApp app = LoggedInApp.start(PartitionsJob.USER);
        try {
            State state = app.server.getState();
            double value = 0;
            for (Positions.Position position : Positions.of(state).list("U1000001")) {
                value += position.quantity * state.last(position.contract.getConid()) * Positions.multiplier(position.contract);
            }
            Activity page = UserSteps.open(new Intent(app.main(), app.main().getClass())
                    .putExtra("atws.root.fragment", PortfolioContainerFragment.class)).get();
            RecyclerView list = null;
            View section = null;
            for (int i = 0; i < 100 && section == null; i++) {
                UserSteps.idle();
                LoggedInApp.frames(page);
                list = page.findViewById(R.id.portfolio_list);
                section = list == null ? null : LoggedInApp.findText(list, "Positions");
            }
            assertNotNull(section);
            assertTrue(list.getAdapter() instanceof PartitionedPortfolioPage);
            View row = list.findContainingItemView(section);
            // the section's market value: the positions' at the stand-in's quotes, which move a little
            double shown = Double.parseDouble(((TextView) row.findViewById(R.id.mkt_val)).getText().toString().replace(",", ""));
            assertEquals(value, shown, value * 0.05);
            assertNotNull(LoggedInApp.findText(list, "STK"));

            row.performClick();
            String symbol = Positions.of(state).list("U1000001").get(0).contract.getSymbol();
            for (int i = 0; i < 100 && LoggedInApp.findText(list, symbol) == null; i++) {
                UserSteps.idle();
                LoggedInApp.frames(page);
            }
            assertNotNull(LoggedInApp.findText(list, symbol));
        } finally {
            app.stop();
        }
    }
}
