/*
 * Serves both directions of an 'R' prompt message. The outgoing constructors only add fields to
 * the message: the request id, the given text as the options field, and optionally title, session
 * id and prompt type. The MessageProxy constructor instead fills the public fields from a received
 * message, splits order ids, text and tags into lists, and registers each order id with
 * SubscriptionSet. getOptionValue then pairs an option with the value at the same position in
 * optionValues.
 */
package app.contract3;

import utils.StringUtils;
import account.AllocationAccount;
import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.MessageProxy;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import com.connection.fix.FixUtils;
import control.SubscriptionSet;
import orders.OrderMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PromptRequest extends FixMessage {

    public String requestId;
    public String title; // title of the prompt
    public String text;
    public String optionsString;
    public String accountId;
    public String messageId;
    public String[] optionValues; // values of the options
    public Boolean advancedPrompt;
    public Long sessionId;
    /**
     * These lists are filled only by the MessageProxy constructor and stay empty for outgoing
     * prompts.
     */
    public final List<String> tags = new ArrayList<>();
    public final List<String> orderIds = new ArrayList<>();
    final public List<String> textParts = new ArrayList<>();
    
    public PromptRequest(String requestId, String text) {
        super("R");
        addField( FixTags.requestIdTag.create(requestId));
        // The text is stored under the options tag, not the text tag.
        addField( FixTags.optionsTag.create(text));
    }
    
    public PromptRequest(String requestId, String text, int promptType) {
    	this(requestId, null, null, text, promptType);
    }
    
    /**
     * Title is added only when non-empty and session id only when non-null; the prompt type is
     * always added as its decimal string.
     */
    public PromptRequest(String requestId, String title, Long sessionId,
    					 String text, int promptType) {
    	
    	this(requestId, text);
        
        if(CommonUtils2.isNotEmpty(title)) {
        	addField( FixTags.titleTag.create(title) );
        }
        
        if( sessionId != null ) {
        	addField( FixTags.sessionIdTag.create(sessionId) );
        }
            
        addField( FixTags.promptTypeTag.create(String.valueOf(promptType)) );
    
    }

    /**
     * Values read here go into the public members only; none is added to this message's own field
     * list.
     */
    public PromptRequest(MessageProxy msg) {
        super("R");
        FixFieldMap fields = msg.getParsedMessage();
        title = FixTags.titleTag.readValue(fields);
        requestId = FixTags.requestIdTag.readValue(fields);
        sessionId = FixTags.sessionIdTag.readValue(fields);
        text = FixTags.textTag.readFrom2(fields);
        optionsString = FixTags.optionsTag.readValue(fields);
        messageId = FixTags.messageIdTag.readFrom2(fields);
        advancedPrompt = FixTags.advancedPromptTag.readValue(fields);
        String sOptionValues = FixTags.optionValuesTag.readFrom2(fields);
		if (CommonUtils2.isNotEmpty(sOptionValues)) {
            // The -1 limit keeps trailing empty values, so each value stays at the same index as
            // its option even when the last ones are empty.
            optionValues = sOptionValues.split(";", -1);
        }
        accountId = FixTags.accountIdTag.readFrom2(fields);
        
        // Order ids come from the same message id tag as messageId, split on the order list
        // separator.
        String orderIdString = FixTags.messageIdTag.readValue( msg.getParsedMessage() );
        if( CommonUtils2.isNotEmpty( orderIdString ) ) {
            orderIds.addAll(StringUtils.split(orderIdString, OrderMessage.LIST_SEPARATOR));
        }
        for (String ordId : orderIds) {
            // As a side effect of parsing, each order id is added to the shared SubscriptionSet.
            SubscriptionSet.add(ordId);
        }
        if (CommonUtils2.isNotEmpty(text)) {
            textParts.addAll(StringUtils.split(text, FixUtils.GS_STRING));
        }
        String tagsValue = FixTags.tagsTag.readValue(msg.getParsedMessage());
        if( CommonUtils2.isNotEmpty( tagsValue ) ) {
            tags.addAll(StringUtils.split(tagsValue, FixUtils.GS_STRING));
        }
    }	
    
    public String getAccountId() {
        return accountId;
    }
    
    /**
     * A missing flag counts as false.
     */
    public boolean isAdvancedPrompt() {
        return advancedPrompt != null && advancedPrompt;
    }

    /** Whether the prompt is about a currency conversion order; plain prompts are not. */
    public boolean isFxOrder() {
        return false;
    }
    
    /**
     * Finds the first option exactly equal to the argument and returns the value at that index.
     * Example: options "Yes;No" and values "y;n" give "n" for "No". Returns null when the option
     * is empty, not found, or no values were received. Values shorter than the options throw
     * ArrayIndexOutOfBoundsException.
     */
    public String getOptionValue(String option) {
        if ( CommonUtils2.isEmptyText(option) ) {
            return null;
        }
        
        String[] optionArr = getOptions();
        int idx = -1;
        for (int i = 0; i < optionArr.length; i++) {
            if (option.equals(optionArr[i])) {
                idx = i;
                break;
            }
        }
        return idx != -1 && optionValues != null ? optionValues[idx] : null;
    }

    /**
     * Needs optionsString to be set, since a null string throws NullPointerException; split drops
     * trailing empty options.
     */
    public String[] getOptions() {
        return optionsString.split(";");
    }
    
    /**
     * Returns a new mutable list on each call.
     */
    public List<String> getOptionList() {
        List<String> options = new ArrayList<>();
        Collections.addAll(options, getOptions());
        return options;
    }

    public boolean hasOptions() {
        return StringUtils.hasPipeSegment(optionsString);
    }
    
    public List<String> getOrderIds() {
        return orderIds;
    }

    @Override
    public String toString() {
        return "PromptRequest [requestID=" + requestId + ", text=" + text + ", options=" + optionsString + ", messageId=" + messageId + ", advancedPrompt=" + advancedPrompt
                + "]";
    }


    public String getMessageId() {
        return messageId;
    }
    
    public String[] getOptionValues() {
        return optionValues;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Requires both that the account allows manual selection and that the option has a non-empty
     * value.
     */
    public boolean isAllowedOption(String displayOption) {
        return AllocationAccount.isManualOrderTimeAccountSelectable(accountId) 
                && CommonUtils2.isNotEmpty(getOptionValue(displayOption));
    }
    
    public String getTitle() {
		return title;
	}

    public String getText() {
        return text;
    }
    
    public List<String> getTextParts() {
        return textParts;
    }
    
    public List<String> getTags() {
        return tags;
    }    
    
}
