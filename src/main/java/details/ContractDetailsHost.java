package details;

import performance.PerformanceDetailsWebViewWrapper;

/**
 * A contract details screen that hosts web sections: gives the web view of the section with the
 * given id, or null when that section is not a web one.
 */
public interface ContractDetailsHost {
    PerformanceDetailsWebViewWrapper webViewWrapper(String sectionId);
}
