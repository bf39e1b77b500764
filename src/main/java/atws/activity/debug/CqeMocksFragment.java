/*
 * Debug tab that requests three CQE services with a chosen mock outcome and remembers the last
 * link a successful response returned. Each of nine buttons pairs a service name from CQE_SERVICE
 * with a variant from MOCK_VARIANTS. A click clears the service cache, writes log lines, and calls
 * requestService with the account number and the variant under the "mock" key. requestService
 * turns CqeManager's mock flag on around the request, and LinkCaptureCallback stores any returned
 * link and enables the open-link button on the UI thread. The link survives recreation through the
 * saved-instance bundle.
 */
package atws.activity.debug;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import atws.app.R;

import control.Control;

import app.remote.CqeManager;
import app.remote.CqeServiceResponse;

import java.util.HashMap;
import java.util.Map;

import utils.CommonUtils2;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ErrorReporter;

public class CqeMocksFragment extends CQEFragment {

    @Override
    public int layout() {
        return R.layout.cqe_mocks_test;
    }

    /**
     * Bundle key under which onSaveInstanceGuarded stores m_lastLink and init reads it back.
     */
    private static final String LAST_LINK_STORE_KEY = "last_link";

    private Button m_openLastReceivedLink;
    /**
     * Link from the latest successful response, or null until one arrives or is restored; written
     * only on the UI thread by lastLink or in init.
     */
    private String m_lastLink;

    /**
     * Builds the click handler for one service/variant button; the log lines, including the CQE
     * SSO listener count, are written before the request goes out.
     */
    private View.OnClickListener buttonClickListener(final String service, final String mockVariant) {
        return view -> {
            clearServicesCache();
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.getListenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE));
            appendToLogWithLineSeparator(service + " service requesting..." );
            Map<String, String> parameters = new HashMap<>();
            parameters.put("account_id", Control.getInstance().getAccount().getAccountNumber());
            parameters.put("mock", mockVariant);
            requestService(service, parameters);
        };
    }

    /**
     * Inner rather than static so onSuccess can reach this fragment's lastLink; the base
     * callback's handling runs first.
     */
    public class LinkCaptureCallback extends CQEFragment.ServiceRequestCallback {

        public LinkCaptureCallback() {
        }

        @Override
        public void onSuccess(CqeServiceResponse response) {
            super.onSuccess(response);
            lastLink(response.getLink());
        }
    }

    /**
     * Empty links and a detached fragment are ignored. Otherwise the field and button are updated
     * through runOnUiThread, so the view is touched only on the UI thread whichever thread
     * delivers the response.
     */
    private void lastLink(String lastLink) {
        Activity activity = getActivity();
        if (CommonUtils2.isNotEmpty(lastLink) && activity != null) {
            activity.runOnUiThread(() -> {
                m_lastLink = lastLink;
                m_openLastReceivedLink.setEnabled(true);
            });
        }
    }

    /**
     * Wires nine buttons, three per service, one for each mock variant.
     */
    @Override
    public void init(View rootView, Bundle savedInstance) {
        Button b1 = (Button) rootView.findViewById(R.id.orderSubmitSuccess);
        b1.setOnClickListener(buttonClickListener(CQE_SERVICE.ORDER_SUBMIT_ISSUE.serviceName(), MOCK_VARIANTS.SUCCESS.codeName()));
        Button b2 = (Button) rootView.findViewById(R.id.orderSubmitFailNoRetry);
        b2.setOnClickListener(buttonClickListener(CQE_SERVICE.ORDER_SUBMIT_ISSUE.serviceName(), MOCK_VARIANTS.FAIL_NO_RETRY.codeName()));
        Button b3 = (Button) rootView.findViewById(R.id.orderSubmitFailRetry);
        b3.setOnClickListener(buttonClickListener(CQE_SERVICE.ORDER_SUBMIT_ISSUE.serviceName(), MOCK_VARIANTS.FAIL_RETRY.codeName()));

        Button c1 = (Button) rootView.findViewById(R.id.liqTradesSuccess);
        c1.setOnClickListener(buttonClickListener(CQE_SERVICE.EXPLAINT_LIQUIDATION_TRADES.serviceName(), MOCK_VARIANTS.SUCCESS.codeName()));
        Button c2 = (Button) rootView.findViewById(R.id.liqTradesFailNoRetry);
        c2.setOnClickListener(buttonClickListener(CQE_SERVICE.EXPLAINT_LIQUIDATION_TRADES.serviceName(), MOCK_VARIANTS.FAIL_NO_RETRY.codeName()));
        Button c3 = (Button) rootView.findViewById(R.id.liqTradesFailRetry);
        c3.setOnClickListener(buttonClickListener(CQE_SERVICE.EXPLAINT_LIQUIDATION_TRADES.serviceName(), MOCK_VARIANTS.FAIL_RETRY.codeName()));

        Button oc1 = (Button) rootView.findViewById(R.id.orderCantBeCreatedSuccess);
        oc1.setOnClickListener(buttonClickListener(CQE_SERVICE.ORDER_CANT_BE_CREATED.serviceName(), MOCK_VARIANTS.SUCCESS.codeName()));
        Button oc2 = (Button) rootView.findViewById(R.id.orderCantBeCreatedFailNoRetry);
        oc2.setOnClickListener(buttonClickListener(CQE_SERVICE.ORDER_CANT_BE_CREATED.serviceName(), MOCK_VARIANTS.FAIL_NO_RETRY.codeName()));
        Button oc3 = (Button) rootView.findViewById(R.id.orderCantBeCreatedFailRetry);
        oc3.setOnClickListener(buttonClickListener(CQE_SERVICE.ORDER_CANT_BE_CREATED.serviceName(), MOCK_VARIANTS.FAIL_RETRY.codeName()));

        // The open-link button is enabled only when a link is known, either restored here from the
        // bundle or delivered later by lastLink.
        m_openLastReceivedLink = (Button) rootView.findViewById(R.id.openLastLink);
        if (savedInstance != null) {
            m_lastLink = savedInstance.getString(LAST_LINK_STORE_KEY);
        }
        m_openLastReceivedLink.setEnabled(CommonUtils2.isNotEmpty(m_lastLink));
        // m_lastLink is read at click time, so links that arrive later are the ones opened.
        m_openLastReceivedLink.setOnClickListener(v -> CqeManager.getInstance().openLink(m_lastLink));
    }

    @Override
    public void onSaveInstanceGuarded(Bundle bundle) {
        super.onSaveInstanceGuarded(bundle);
        // Empty links are not saved; after recreation getString then returns null and the button
        // starts disabled.
        if (CommonUtils2.isNotEmpty(m_lastLink)) {
            bundle.putString(LAST_LINK_STORE_KEY, m_lastLink);
        }
    }


    /**
     * Overrides the base request so every request from this tab is issued with
     * CqeManager.useMocksFlag enabled. The flag is switched on only if it is off, and the request
     * is sent with a LinkCaptureCallback. Then update(false) is called and the flag is switched
     * off if still on. The request call thus runs with the flag on, and the flag is left off
     * afterwards.
     */
    @Override
    public void requestService(String name, Map<String, String> parameters) {
        ErrorReporter ec = CqeManager.useMocksFlag;
        if (!ec.isEnabled()) {
            ec.toggle();
        }
        CqeManager.getInstance().request(getContext(), name, parameters, null, null, new LinkCaptureCallback());
        ec.update(false);
        if (ec.isEnabled()) {
            ec.toggle();
        }
    }

    /**
     * Service names passed to CqeManager.request; each constant supplies its own string through
     * serviceName.
     */
    public enum CQE_SERVICE {
        ORDER_SUBMIT_ISSUE() {
            @Override
            public String serviceName() {
                return "order_submit_issue";
            }
        },
        EXPLAINT_LIQUIDATION_TRADES() {
            @Override
            public String serviceName() {
                return "explain_liquidation_trades";
            }
        },
        ORDER_CANT_BE_CREATED() {
            @Override
            public String serviceName() {
                return "order_cannot_be_created";
            }
        };


        public abstract String serviceName();
    }

    /**
     * Values sent as the "mock" request parameter to choose the mocked outcome.
     */
    public enum MOCK_VARIANTS {

        SUCCESS() {
            @Override
            public String codeName() {
                return "success";
            }
        },
        FAIL_NO_RETRY() {
            @Override
            public String codeName() {
                return "fail_noretry";
            }
        },
        FAIL_RETRY() {
            @Override
            public String codeName() {
                return "fail_retry";
            }
        };

        public abstract String codeName();

    }

    @Override
    public String toString() {
        // Tab title used by DebugActivity.
        return "CQE MOCKS";
    }
}
