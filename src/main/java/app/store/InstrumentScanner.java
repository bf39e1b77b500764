package app.store;

import utils.CommonUtils2;

/**
 * A scanner of an instrument, defined by its details: name, scanner type, location and filters.
 */
public class InstrumentScanner extends ScannerDefinition {

    public final ScannerDetails details;
    public final Instrument instrument;

    public InstrumentScanner(ScannerDetails details, Instrument instrument) {
        this.details = details;
        this.instrument = instrument;
    }

    public ScannerDetails getDetails() {
        return details;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    /**
     * A scanner without a name takes the name of its scanner type, made unique among the saved
     * scanners of its instrument.
     */
    public void initialize() {
        if (CommonUtils2.isEmptyText(details.getName())) {
            details.setName(SettingsStore.instance.getDisplayName(this));
        }
    }

    @Override
    public boolean isBlob() {
        return false;
    }

    @Override
    public String getDisplayName() {
        return details.getName();
    }
}
