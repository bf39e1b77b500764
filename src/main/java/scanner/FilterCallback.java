package scanner;

/** Receives the filter list of the reply to a FilterMessage, or the error. */
public interface FilterCallback {
	void onFilters( String filterList );

	void onError( String error );
}
