/*
 * Base for a section on the contract details screen: the constructor inflates a shared section
 * frame into the given container, sets the title, hides and empties the content container, and
 * then lets the subclass build and inflate its content. When the section is collapsible, a click
 * on the title animates the content height between zero and its measured height over 300 ms, flips
 * the chevron and reports start and end to every registered SectionStateListener. The section
 * subscription made from the host is told about each expand or collapse. Record updates arriving
 * through PortfolioRecordUpdater are moved onto the UI thread before onRecordUpdated sees them.
 */
package atws.activity.contractdetails2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.AnimationListenerAdapter;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.BaseUIUtil;

import app.platform.ClientController;
import app.resources.AndroidResources;
import app.ui.AppUiUtil;
import app.records.PortfolioRecordUpdater;
import app.columnids.FlagSet;
import app.contract3.ContractDescription2;
import app.contract3.SecType;
import portfolio.TagSet;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCdSectionWrapper implements PortfolioRecordUpdater {
    public final String sectionName;
    public final int contentLayoutId;
    public final SectionHost host;
    public final List<SectionStateListener> listeners;

    public boolean collapsible;
    public boolean expanded;

    public ContractDetailsSectionSubscription sectionHandler;

    public View contentView;
    public final View sectionRoot;
    public final ViewGroup contentContainer;
    public ChevronView chevron;

    public enum Event {
        ANIMATION_STARTED, ANIMATION_FINISHED
    }

    /**
     * All four checks must hold: a non-null record whose isP() is true, portfolio type allowed by
     * the app's features, and the client not in restricted mode.
     */
    public boolean isRecordVisible(Record r) {
         return r != null && r.isP() && getApp().getAllowedFeatures().getPortfolioType() && !ClientController.getInstance().isRestrictedMode();
    }

    public ViewGroup getContentContainer() {
        return contentContainer;
    }

    public View getSectionRoot() {
        return sectionRoot;
    }

    public boolean isRootVisible() {
        return sectionRoot != null && sectionRoot.getVisibility() == View.VISIBLE;

    }

    public void setRootVisible(boolean b) {
        AppUiUtil.setVisible(sectionRoot, b);
    }

    public ContractDetailsSectionSubscription getSectionHandler() {
        return sectionHandler;
    }

    public ContractDescription2 owner;

    public ContractDescription2 getOwner() {
        return owner;
    }

    public final Control getApp() {
        return Control.getInstance();
    }

    public BaseCdSectionWrapper(String sectionName, ViewGroup container, SectionHost host, ContractDescription2 owner, int contentLayoutId, int titleRes) {
        this(sectionName, container, host, owner, contentLayoutId, AndroidResources.getString(titleRes), true);
    }

    public BaseCdSectionWrapper(String sectionName, ViewGroup container, SectionHost host,
                                ContractDescription2 owner, int contentLayoutId, String title) {
        this(sectionName, container, host, owner, contentLayoutId, title, true);
    }

    public BaseCdSectionWrapper(String sectionName, ViewGroup container, SectionHost host,
                                ContractDescription2 owner, int contentLayoutId, String title, boolean collapsible) {
        this(sectionName, container, host, owner, contentLayoutId, title, collapsible, null);
    }

    /**
     * Subclass hooks createSectionHandler, buildContent and onContentInflated all run inside this
     * constructor, before any subclass constructor body, so they cannot rely on fields the
     * subclass assigns itself.
     */
    public BaseCdSectionWrapper(String sectionName, ViewGroup container, final SectionHost host,
                                ContractDescription2 owner, int contentLayoutId, String title, boolean collapsible, Object initParams) {
        this.host = host;
        this.sectionName = sectionName;
        this.contentLayoutId = contentLayoutId;
        this.collapsible = collapsible;
        this.owner = owner;
        // Runs before sectionRoot and contentContainer are assigned, so an override of
        // createSectionHandler must not touch the views.
        sectionHandler = createSectionHandler(host);
        listeners = new ArrayList<SectionStateListener>();
        // The host's listener, when there is one, is always first in the list and so hears each
        // event before listeners added later.
        SectionStateListener listener = host.eventListener();
        if (listener != null) {
            listeners.add(listener);
        }
        // Inflated with attachToRoot false so the frame gets the container's layout params, then
        // attached explicitly.
        sectionRoot = LayoutInflater.from(container.getContext()).inflate(R.layout.contract_details_section, container, false);
        container.addView(sectionRoot);
        
        initTitle(title);
        contentContainer = (ViewGroup) sectionRoot.findViewById(R.id.sectionContainer);
        // A new section starts collapsed: the container is emptied and GONE, and expanded keeps
        // its default false.
        contentContainer.removeAllViews();
        contentContainer.setVisibility(View.GONE);
        buildContent(initParams);
        inflateContent();
    }



    public boolean isCollapsible() {
        return collapsible;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    public SectionHost getHost() {
        return host;
    }

    public String getSectionName() {
        return sectionName;
    }

    public ContractDetailsSectionSubscription createSectionHandler(SectionHost host) {
        return host.getSubscription().createSectionSubscription(host.activity(), getSectionName());
    }

    /**
     * Idempotent: content is inflated and onContentInflated runs at most once, whichever of the
     * constructor or setExpanded calls it first.
     */
    public final void inflateContent() {
        if (contentView == null) {
            // With attachToRoot true, inflate returns the container itself, so contentView ends up
            // holding contentContainer rather than the root of the inflated layout.
            contentView = LayoutInflater.from(sectionRoot.getContext()).inflate(contentLayoutId, contentContainer, true);
            onContentInflated();
        }
    }

    public void onContentInflated() {

    }

    public View initTitle(String title) {
    	final View titleContainer = sectionRoot.findViewById(R.id.sectionTitleContainer);
    	// A hidden title still gets its text and, if collapsible, its click listener; only its
    	// visibility changes.
    	if (isTitleHidden()) {
            titleContainer.setVisibility(View.GONE);
        }
        final TextView titleElm = (TextView) titleContainer.findViewById(R.id.sectionTitle);
        titleElm.setText(title);
        chevron = (ChevronView)titleContainer.findViewById(R.id.sectionIndicator);
        // The listener is attached only if the section was collapsible at construction; the
        // isCollapsibleOf check inside lets a later setCollapsible(false) disable it, but a later
        // setCollapsible(true) adds no listener.
        if (collapsible) {
            titleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {                	
                	if (!isCollapsibleOf(BaseCdSectionWrapper.this)) {
                		return;
                	}
                    final Animation currentAnimation = getContentContainerOf(BaseCdSectionWrapper.this).getAnimation();
                    // Clicks while a height animation is running are ignored, so the state cannot
                    // flip midway through.
                    if (currentAnimation == null || !currentAnimation.hasStarted() || currentAnimation.hasEnded()) {
                        final boolean wasExpanded = BaseCdSectionWrapper.this.isExpanded();
                        final int startHeight;
                        // Collapsing starts from the current on-screen height.
                        if (wasExpanded) {
                            startHeight = getContentContainerOf(BaseCdSectionWrapper.this).getHeight();
                            setExpanded(false);
                        } else {
                            setExpanded(true);
                            AppUiUtil.setVisible(getContentContainerOf(BaseCdSectionWrapper.this), true);
                            // Expanding: the container is made visible and measured at the section
                            // root's exact width with an unspecified height to get its natural
                            // height, then pinned to 1 px so the animation grows it from almost
                            // nothing.
                            getContentContainerOf(BaseCdSectionWrapper.this).measure(View.MeasureSpec.makeMeasureSpec(getSectionRootOf(BaseCdSectionWrapper.this).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            startHeight = getContentContainerOf(BaseCdSectionWrapper.this).getMeasuredHeight();
                            getContentContainerOf(BaseCdSectionWrapper.this).getLayoutParams().height = 1;
                        }
                        if (getSectionHandler() != null) {
                            getSectionHandler().addSectionIfVisible(BaseCdSectionWrapper.this);
                        }
                        // Example with startHeight 400: collapsing at interpolatedTime 0.25 gives
                        // 300 px, expanding at 0.25 gives 100 px; at 1 the height returns to
                        // WRAP_CONTENT so later content changes can resize the section.
                        Animation a = new Animation() {
                            @Override
                            public void applyTransformation(float interpolatedTime, Transformation t) {
                                // grows or shrinks the content height, ending with wrap_content
                                getContentContainerOf(BaseCdSectionWrapper.this).getLayoutParams().height = interpolatedTime == 1
                                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                                        : (int)(startHeight * (wasExpanded ? (1 - interpolatedTime) : interpolatedTime));
                                getContentContainerOf(BaseCdSectionWrapper.this).requestLayout();
                            }

                            @Override
                            public boolean willChangeBounds() {
                                return true;
                            }

                            @Override
                            public boolean willChangeTransformationMatrix() {
                                return false;
                            }
                        };
                        a.setDuration(300);
                        a.setAnimationListener(new AnimationListenerAdapter() {
    						@Override
    						public void onAnimationEnd(Animation arg0) {
                                // After a collapse the container is set GONE so it takes no space;
                                // the expand path made it visible before the animation started.
                                if (wasExpanded) {
                                    getContentContainerOf(BaseCdSectionWrapper.this).setVisibility(View.GONE);
                                }
                                onExpandFinished(!wasExpanded);
                                notifyListeners(BaseCdSectionWrapper.this, Event.ANIMATION_FINISHED, !wasExpanded);
    						}
                        });
                        getContentContainerOf(BaseCdSectionWrapper.this).startAnimation(a);
                        // Chevron, onExpandStarted and listeners get the target state
                        // (!wasExpanded) as soon as the animation starts, not when it ends.
                        updateChevron(BaseCdSectionWrapper.this, !wasExpanded);
                        onExpandStarted(!wasExpanded);
                        notifyListeners(BaseCdSectionWrapper.this, Event.ANIMATION_STARTED, !wasExpanded);
                    }
                }
            });
        } else {
            chevron.setVisibility(View.GONE);
        }
    	return titleContainer;
    }
    
    /**
     * These static helpers take the section explicitly; the anonymous listener and animation above
     * reach the section's state through them.
     */
    public static void updateChevron(BaseCdSectionWrapper section, boolean expanded) {
        section.setChevronDirection(expanded);
    }

    public final void setChevronDirection(boolean expanded) {
    	chevron.setDirection(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);		
	}
    
    public static View getSectionRootOf(BaseCdSectionWrapper section) {
    	return section.sectionRoot;
    }

    public static ViewGroup getContentContainerOf(BaseCdSectionWrapper section) {
    	return section.contentContainer;
    }
    
    public static void notifyListeners(BaseCdSectionWrapper section, Event event, boolean expanded) {
        section.dispatchEvent(event, expanded);
    }

    public static boolean isCollapsibleOf(BaseCdSectionWrapper section) {
    	return section.collapsible;
    }

    /**
     * Updates may arrive off the UI thread; posting through the host activity makes
     * onRecordUpdated run on the UI thread.
     */
    @Override
    public void updateFromRecord(final Record r) {
        host.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRecordUpdated(r);
            }
        });
    }

    /**
     * Returns 120 sp (10 × 12) converted to pixels.
     */
    public int getDefaultHeight() {
        return BaseUIUtil.spToPx(10 * 12);
    }

    /**
     * Records the state, makes sure content is inflated and points the chevron, but leaves the
     * container's visibility alone; setExpandedAndVisible below changes both.
     */
    public void setExpanded(boolean e) {
        expanded = e;
        inflateContent();
        setChevronDirection(expanded);
        if (getSectionHandler() != null) {
            getSectionHandler().onVisibilityUpdate(e);
        }
    }

    public void setExpandedAndVisible(boolean b) {
        setExpanded(b);
        AppUiUtil.setVisible(contentContainer, b);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void onRecordUpdated(Record r) {
        // nop
    }

    public void onShow() {
        // nop
    }

    public boolean isTitleHidden() {
        return false;
    }

    /**
     * The boolean is the state the section ends in (true when expanding), as passed from the click
     * handler, not whether the animation has started.
     */
    public final void dispatchEvent(Event e, boolean started) {
        for (SectionStateListener listener : listeners) {
            switch (e) {
                case ANIMATION_FINISHED:
                    listener.onStateChangeFinished(sectionName, this, started);
                    break;
                case ANIMATION_STARTED:
                    listener.onStateChangeStarted(sectionName, this, started);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Also removes the host's listener added in the constructor, so no further start or finish
     * events are reported.
     */
    public void clearListeners() {
        listeners.clear();
    }

    public void onExpandStarted(boolean expanding) {
        // NOP
    }

    public void onExpandFinished(boolean expanded) {
        // NOP
    }

    public void onDataReceived(SecType secType) {
        // NOP
    }

    public abstract void buildContent(Object initParams);

    public void onSaveState(Bundle outState) {
        // NOP
    }

    public void onRestoreState(Bundle savedInstanceState) {
        // NOP        
    }

    /**
     * By default a section asks for no flags and no portfolio tags.
     */
    @Override
    public FlagSet getSettings() {
        return new FlagSet();
    }

    @Override
    public TagSet getPortfolio() {
        return TagSet.EMPTY;
    }
}
