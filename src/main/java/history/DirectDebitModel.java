package history;

import app.chart.model.TimeSeriesKey;
import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * The time series request that TimeSeriesManager sends: a subscription for a key's series (a pan
 * starts at the given time), its resubscription under a new request id, or the cancel of the
 * current one. Each carries its own request id, which the manager reads back (setKeyDataFromRequest).
 */
public class DirectDebitModel extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "DirectDebitModel";

	public DirectDebitModel() {
		super( TYPE );
	}

	public static DirectDebitModel createRequest( TimeSeriesKey key, SourceWidget widget, int bars, String panStartTime ) {
		DirectDebitModel message = withRequestId();
		message.addField( FixTags.CONIDEX.create( key.getDataSource().getUniqueKey() ) );
		if( CommonUtils2.isNotEmpty( key.getPeriod() ) ) {
			message.addField( FixTags.TIME_PERIOD.create( key.getPeriod() ) );
		}
		message.addField( FixTags.PERIOD.create( bars ) );
		// the chart's studies (the key's tags, ChartSubscription.getAllowedBarSizes), one field each
		if( key.getTags() != null ) {
			for( String study : key.getTags() ) {
				message.addField( FixTags.STUDY.create( study ) );
			}
		}
		if( widget != null ) {
			message.addField( FixTags.TIME_SERIES_SOURCE_WIDGET.create( widget.ordinal() ) );
		}
		if( panStartTime != null ) {
			message.addField( FixTags.CHART_PAN_START_TIME.create( panStartTime ) );
		}
		return message;
	}

	public static DirectDebitModel createResubscribeRequest( TimeSeriesKey key, SourceWidget widget, int bars ) {
		return createRequest( key, widget, bars, null );
	}

	public static DirectDebitModel createCancelRequest() {
		DirectDebitModel message = withRequestId();
		message.addField( FixTags.UNSUBSCRIBE_FLAG.create( true ) );
		return message;
	}

	private static DirectDebitModel withRequestId() {
		DirectDebitModel message = new DirectDebitModel();
		message.addNewId();
		message.addField( FixTags.REQUEST_ID.create( nextId() ) );
		return message;
	}
}
