package control;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The applications that are built from this code. */
public enum AppType {
	ATWS( "Mobile Trader", "MOBILE_TWS", "1611", "mtws" ),
	IMPACT( "Impact", "IMPACT", "1612", "impact" ),
	GLOBAL_TRADER( "Global Trader", "GLOBAL_TRADER", "1613", "globaltrader" ),
	HSBC( "Global Trader Partner", "GT_PARTNER", "1614", "gtpartner" );

	/** The application this build is: the build's app.type (pom.xml, default the trading application), or a JVM's app.type property. */
	private static final AppType CURRENT = valueOf( buildProperty( "app.type", ATWS.name() ) );

	private final String m_appName;
	private final String m_srcSite;
	private final String m_subCat;
	private final String m_codeName;

	AppType( String appName, String srcSite, String subCat, String codeName ) {
		m_appName = appName;
		m_srcSite = srcSite;
		m_subCat = subCat;
		m_codeName = codeName;
	}

	/** A property of the build (pom.xml, filtered into app-type.properties); a JVM's property of that name comes first. */
	public static String buildProperty( String name, String defaultValue ) {
		Properties properties = new Properties();
		try( InputStream in = AppType.class.getResourceAsStream( "app-type.properties" ) ) {
			if( in != null ) {
				properties.load( in );
			}
		} catch( IOException e ) {
			// the trading application, as a build without the resource
		}
		return System.getProperty( name, properties.getProperty( name, defaultValue ) );
	}

	public static AppType currentApp() {
		return CURRENT;
	}

	public String appName() {
		return m_appName;
	}

	public String srcSite() {
		return m_srcSite;
	}

	public String subCat() {
		return m_subCat;
	}

	/** Telemetry knows the application by its site name, the feature service by its code name. */
	public String nameForExternalService( AppServiceType serviceType ) {
		return serviceType == AppServiceType.TELEMETRY ? m_srcSite : m_codeName;
	}
}
