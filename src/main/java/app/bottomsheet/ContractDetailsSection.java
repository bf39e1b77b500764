/*
 * Wraps a section's argument Bundle and lazily reads its serialized SectionConfig descriptor,
 * whose code name is returned as the title.
 */
package app.bottomsheet;

import android.os.Bundle;

import atws.impact.contractdetails3.config.SectionConfig;

public final class ContractDetailsSection {

    public final Bundle bundle;

    public SectionConfig cachedDescriptor;

    public ContractDetailsSection(Bundle bundle) {
        this.bundle = bundle;
    }

    public final SectionConfig getDescriptor() {
        if (cachedDescriptor != null) {
            return cachedDescriptor;
        }
        // Only a non-null descriptor is cached. A null bundle or a missing entry yields null and
        // is read again on every call.
        return cachedDescriptor = (SectionConfig) (bundle != null ? bundle.getSerializable("impact.contractdetails.sectionDescriptor") : null);
    }

    public final String getDescriptorTitle() {
        SectionConfig descriptor = getDescriptor();
        return descriptor != null ? descriptor.getCodeName() : null;
    }
}
