/*
 * Table-list activity base that shows orders from a BaseOrdersModel in the activity's list. Their
 * label is visible only while the list has rows. initOrders finds the label view once.
 * initOrdersList creates the OrdersTable adapter once and links it to the model and the list.
 * updateContactOrders then resizes the list and toggles the label. A clicked row opens the order
 * edit screen only for active orders, through roRwSwitchLogic().
 */
package atws.activity.orders;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import atws.activity.base.BaseActivityDelegate;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.activity.orders.ContactOrdersListener;
import orders.OrderStatusChecker;
import atws.shared.ui.table.TableAdapter2;
import atws.shared.util.BaseUIUtil;
import atws.ui.table.TableListActivity;

import app.jaltavio.BaseOrdersModel;
import app.jaltavio.LiveOrderRow;
import app.resources.AndroidResources;
import app.snapshot.OrdersTable;
import utils.CommonUtils2;
import orders.OrderRecord;


public abstract class BaseWitchChildOrdersActivity<T extends BaseSubscription<?>, U extends BaseActivityDelegate> extends TableListActivity<T, U> implements ContactOrdersListener
{
   private View m_ordersLabel;
   private OrdersTable m_ordersAdapter;

   /**
    * Returns false until initOrdersList has created the adapter.
    */
   public boolean hasChildOrders()
   {
      return m_ordersAdapter != null ? m_ordersAdapter.getCount() > 0 : false;
   }

   public void initOrders()
   {
      if( m_ordersLabel == null )
      {
         m_ordersLabel = findViewById( R.id.orders_label );
      }
   }

   /**
    * Runs only on the first call. Later calls, even with another model, are ignored. The model
    * gets the adapter as its table model, so model and adapter refer to each other.
    */
   public void initOrdersList( BaseOrdersModel ordersModel )
   {
      if( m_ordersAdapter == null )
      {
         m_ordersAdapter = new OrdersTable( this, ordersModel, this );
         ordersModel.setTableModel( m_ordersAdapter );
         ListView ordersList = getList();

         ordersList.setAdapter( m_ordersAdapter );
         ordersList.setOnItemClickListener( m_ordersListItemClick );

         m_ordersAdapter.notifyDataSetChanged();
         bindTable();
      }
   }

   private final AdapterView.OnItemClickListener m_ordersListItemClick = new AdapterView.OnItemClickListener()
   {
      @Override
      public void onItemClick( AdapterView<?> parent, View view, int position, long id )
      {
         LiveOrderRow order = (LiveOrderRow) m_ordersAdapter.getItem( position );
         onLiveOrderClick( order );
      }
   };

   /**
    * A row without conidex logs a warning and shows a short toast. Rows whose status
    * OrderStatusChecker does not treat as active are ignored. Only active orders open the edit
    * screen, with no average price.
    */
   public void onLiveOrderClick( final LiveOrderRow row )
   {
      OrderRecord order = row.getOrderRecord();
      if( CommonUtils2.isEmptyText( order.getConidex() ) )
      {
         CommonUtils2.logWarning( "Click on order without conidExch: " + order );
         Toast.makeText( this, AndroidResources.getString( R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER ), Toast.LENGTH_SHORT ).show();
      }
      else if( OrderStatusChecker.isActive( order.getStatus() ) )
      {
         openOrderEditActivity( order, null );
      }
   }

   public abstract void childNavigation( boolean navigate );

   public void openOrderEditActivity( OrderRecord order, Double avgPrice )
   {
      // The edit intent is handed to roRwSwitchLogic() instead of started directly.
      Intent intent = BaseOrderEditFragment.getStartIntent( this, order, true, avgPrice );
      roRwSwitchLogic().startRoRwSwitch( intent );
   }

   public View ordersLabel()
   {
      return m_ordersLabel;
   }

   @Override
   public void updateContactOrders()
   {
      updateOrdersTableHeight();
   }

   /**
    * Resizes the list to its rows, then shows the label only when there are child orders. Before
    * initOrdersList the label stays hidden because hasChildOrders is false.
    */
   public void updateOrdersTableHeight()
   {
      BaseUIUtil.updateListHeight( m_ordersAdapter, getList(), true );
      boolean hasChildOrders = hasChildOrders();
      BaseUIUtil.setVisible( m_ordersLabel, hasChildOrders );
   }

   @Override
   public TableAdapter2 adapter()
   {
      // Returns null until initOrdersList has run.
      return m_ordersAdapter;
   }
}
