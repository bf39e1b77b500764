package utils;

/**
 * What the root detection asks of the device: whether a package is installed, and whether a
 * simulated vulnerable device may be reported.
 */
public interface ContactUsFetcher {
    boolean isPackageInstalled(String packageName);

    boolean isSimulationAllowed();
}
