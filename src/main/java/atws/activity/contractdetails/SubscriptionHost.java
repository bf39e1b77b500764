/*
 * Lets sections register a subscription under a request id and look up the subscription that
 * belongs to a section descriptor.
 */
package atws.activity.contractdetails;

import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import atws.shared.activity.base.BaseSubscription;

public interface SubscriptionHost {
    void registerSubscription(BaseSubscription<?> subscription, int requestId);
    
    public BaseSubscription<?> locateSubscription(ContractDetails4SectionDescriptor sectionDescriptor);
}
