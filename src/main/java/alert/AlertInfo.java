/*
 * Holds one alert's settings and its list of conditions and moves them between the wire and the
 * screen. An instance comes from an AlertRecord parsed off a reply, from create with fixed
 * defaults, or from copy. merge folds a later partial update into an existing instance, and
 * serialize writes it back as tagged fields in a fixed order, with each condition after the count.
 * The static text helpers turn conditions into readable strings; in message mode they fall back to
 * plain English when a localized word holds control characters. AlertCondition keeps one
 * condition, and its equality compares serialized forms that leave out the logic bind.
 */
package alert;

import app.locale.LocalizedStrings;
import app.message.FixMessage;
import app.text.tags.FixTags;
import account.AllocationAccount;
import alerts.ManualOrderTimeBase;
import atws.shared.util.BaseUIUtil;
import control.Control;
import utils.CommonUtils2;
import utils.StringUtils;
import utils.VectorList;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;

public class AlertInfo {
    /**
     * setSendMessage trims this when it is not empty.
     */
    public String sendMessage;
    public String account;
    public String tif;
    public Boolean outsideRth;
    public String message;
    public String name;
    public String playAudio;
    public String expireTime;
    /**
     * Written by serialize only in mutable mode, and compared by merge.
     */
    public Long id;
    /**
     * create sets this true only when a send-to destination was given.
     */
    public Boolean sendMessageAlt;
    public Boolean repeatable;
    public Boolean showPopup;
    public String alertStatus;
    public String mtaDefaults;
    public Boolean notEditable;
    public String fgColor;
    public String bgColor;
    public String mtaBaseCurrencyValue;
    public String mtaTimezones;
    /**
     * Starts as an empty list so the record constructor and create can append to it; merge and
     * setConditions replace it by reference.
     */
    public VectorList conditions = new VectorList();
    public Boolean activated;
    public Boolean triggered;
    /**
     * Kept apart from notEditable; serialize, merge and copy all leave it out.
     */
    public boolean editable;
    /**
     * Parsed from text in the record constructor; it stays null when the tag is empty or can't be
     * parsed, and serialize writes it only when set.
     */
    public Long tollId;
    /**
     * Alerts made through create get a copy, so changing one alert's condition leaves this and
     * every other alert alone.
     */
    public static final AlertCondition defaultCondition = new AlertCondition();

    static {
        // Runs once at class load and makes the template a trade condition whose contract and
        // value are both wildcards.
        defaultCondition.setType(new Integer(ReportType.TRADE.getId()));
        defaultCondition.setConidEx("*@*");
        defaultCondition.setValue("*");
    }

    /**
     * hasNotifyType needs both this and a non-empty destination.
     */
    public Integer notifyType;
    public String notifyDestination;

    public AlertInfo() {
    }

    /**
     * Appends each condition's toString followed by ", ", so the text keeps a trailing separator;
     * an empty list gives an empty string.
     */
    public static String describeConditions(VectorList conditions) {
        StringBuffer sb = new StringBuffer();
        Enumeration e = conditions.elements();
        while (e.hasMoreElements()) {
            AlertCondition condition = (AlertCondition) e.nextElement();
            sb.append(condition.toString());
            sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * Builds a new alert for any trade: a private copy of the default condition, an account, and
     * fixed defaults (repeatable, GTC, regular hours only, no popup or audio, editable).
     */
    public static AlertInfo create(String sendTo, AllocationAccount defaultAccount) {
        AlertInfo alert = new AlertInfo();
        alert.conditions.add(defaultCondition.copy());
        // With no account passed, falls back to the controller's current account; if that is null
        // too, the account becomes the empty string.
        if (defaultAccount == null) {
            defaultAccount = Control.getInstance().getAccount();
        }
        alert.setAccount(defaultAccount != null ? (defaultAccount).getAccountNumber() : "");
        alert.setSendMessage(sendTo);
        // An empty destination turns the send message flag off; any other text turns it on.
        if (CommonUtils2.isEmptyText(sendTo)) {
            alert.setSendMessageAlt(new Boolean(false));
        } else {
            alert.setSendMessageAlt(new Boolean(true));
        }
        alert.setRepeatable(new Boolean(true));
        alert.setMessage("$MESSAGE$");
        alert.setName("Any Trade (AutoAlert)");
        alert.setOutsideRth(new Boolean(false));
        alert.setTif("GTC");
        alert.setShowPopup(new Boolean(false));
        alert.setPlayAudio("");
        alert.setNotEditable(new Boolean(false));
        return alert;
    }

    // Replaces the leading "*@" and trailing "@*" wildcards with the localized "any" text.
    public static String resolveAccount(String name, boolean messageMode) {
        String any = LocalizedStrings.translate(LocalizedStrings.any);
        // In message mode, a translation containing control characters is replaced by plain "ANY".
        if (messageMode && StringUtils.containsControlChars(any)) {
            any = "ANY";
        }
        // Null or a lone "*" is all wildcard and yields just the any text.
        if ((name == null) || name.equals("*")) {
            return any;
        }
        String result;
        // Example with any = "ANY": "*@X" gives "ANY@X", "X@*" gives "X@ANY", and "*@*" gives
        // "ANY@ANY", because the second step trims the already replaced result.
        if (name.startsWith("*@")) {
            result = any + name.substring(1);
        } else {
            result = name;
        }
        if (name.endsWith("@*")) {
            result = result.substring(0, result.length() - 1) + any;
        }
        return result;
    }

    /**
     * Uses message-mode text and adds a space and the logic bind word only when the condition text
     * is non-empty; a condition with no bind still ends in that space.
     */
    public static String describeCondition(AlertCondition condition) {
        StringBuffer sb = new StringBuffer();
        String conditionText = conditionText(condition, true);
        sb.append(conditionText);
        if (sb.length() > 0) {
            sb.append(' ');
            sb.append(logicBindText(condition.getLogicBind(), true));
        }
        return sb.toString();
    }

    /**
     * Picks the layout by condition type; messageMode swaps localized words containing control
     * characters for plain English and selects the message date and time formats.
     */
    public static String conditionText(AlertCondition condition, boolean messageMode) {
        int conditionType = condition.getType();
        StringBuffer sb = new StringBuffer();
        // Price: description, a space, then operator and value with no space between them;
        // description "C", operator ">" and value "100" give "C >100".
        if (conditionType == ReportType.PRICE.getId()) {
            sb.append(condition.getContractDescription());
            sb.append(' ');
            sb.append(condition.getOperator());
            sb.append(condition.getValue());
        } else if (conditionType == ReportType.MARGIN.getId()) {
            String m = LocalizedStrings.translate(LocalizedStrings.margin);
            sb.append(messageMode && StringUtils.containsControlChars(m) ? "Margin" : m);
            sb.append(' ');
            sb.append(condition.getOperator());
            sb.append(' ');
            sb.append(condition.getValue());
        } else if (conditionType == ReportType.TRADE.getId()) {
            String s = resolveAccount(condition.getConidEx(), messageMode);
            sb.append(s);
            sb.append(' ');
            String a = resolveAccount(condition.getValue(), messageMode);
            sb.append(a);
        } else if (conditionType == ReportType.TIME.getId()) {
            // Time parses the stored value into a calendar and prints its date, a space, then its
            // time, each in the format chosen by messageMode.
            Calendar cal = ManualOrderTimeBase.parseDateTime(condition.getValue());
            sb.append(messageMode ? ManualOrderTimeBase.MESSAGE_DATE_FORMAT.format(cal.getTime()) : ManualOrderTimeBase.DATE_FORMAT.format(cal.getTime()));
            sb.append(" ");
            sb.append(messageMode ? ManualOrderTimeBase.MESSAGE_TIME_FORMAT.format(cal.getTime()) : ManualOrderTimeBase.TIME_FORMAT.format(cal.getTime()));
        } else {
            // Any other type prints only its name; an id with no matching type uses the default
            // type's name.
            ReportType type = ReportType.fromId(conditionType);
            if (type == null) {
                type = ReportType.DEFAULT_TYPE;
            }
            sb.append(type.getName());
        }
        return sb.toString();
    }

    /**
     * "a" maps to the and word, "o" to the or word, and anything else, null included, to an empty
     * string; in message mode a translation containing control characters falls back to "AND" or
     * "OR".
     */
    public static String logicBindText(String logicBind, boolean messageMode) {
        String result;
        if ("a".equals(logicBind)) {
            String translation = LocalizedStrings.translate(LocalizedStrings.and);
            if (messageMode && StringUtils.containsControlChars(translation)) {
                result = "AND";
            } else {
                result = translation;
            }
        } else if ("o".equals(logicBind)) {
            String translation = LocalizedStrings.translate(LocalizedStrings.or);
            if (messageMode && StringUtils.containsControlChars(translation)) {
                result = "OR";
            } else {
                result = translation;
            }
        } else {
            result = "";
        }
        return result;
    }

    public void setMessage(String newMsg) {
        message = newMsg;
    }

    public String getMtaDefaults() {
        return mtaDefaults;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEditable(boolean isEditable) {
        this.editable = isEditable;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public void setNotEditable(Boolean notEditable) {
        this.notEditable = notEditable;
    }

    public String getNotifyDestination() {
        return notifyDestination;
    }

    public Integer getNotifyType() {
        return notifyType;
    }

    public Boolean getOutsideRth() {
        return outsideRth;
    }

    public void setOutsideRth(Boolean outsideRth) {
        this.outsideRth = outsideRth;
    }

    public void setPlayAudio(String audio) {
        playAudio = audio;
    }

    public Boolean getRepeatable() {
        return repeatable;
    }

    public void setRepeatable(Boolean repeatable) {
        this.repeatable = repeatable;
    }

    public void setSendMessageAlt(Boolean sendMessageAlt) {
        this.sendMessageAlt = sendMessageAlt;
    }

    public void setShowPopup(Boolean showPopup) {
        this.showPopup = showPopup;
    }

    public String getAlertStatus() {
        return alertStatus;
    }

    public String getTif() {
        return tif;
    }

    public void setTif(String tif) {
        this.tif = tif;
    }

    public String getMtaTimezones() {
        return mtaTimezones;
    }

    /**
     * Writes the alert's tags in a fixed order, then the condition count, the toll id when set,
     * and each condition in full form, logic bind included; mutable adds the order id first.
     */
    public void serialize(StringBuffer buffer, boolean mutable) {
        if (mutable) {
            FixTags.ORDER_ID.write(buffer, id);
        }
        FixTags.ALERT_NAME.write(buffer, name);
        FixTags.ACCOUNT.write(buffer, account);
        FixTags.TIF.write(buffer, tif);
        FixTags.EXPIRE_TIME.write(buffer, expireTime);
        FixTags.REPEATABLE.write(buffer, repeatable);
        FixTags.OUTSIDE_RTH.write(buffer, outsideRth);
        FixTags.SEND_MESSAGE.write(buffer, sendMessage);
        FixTags.SEND_MESSAGE_FLAG.write(buffer, sendMessageAlt);
        FixTags.MESSAGE.write(buffer, message);
        FixTags.SHOW_POPUP.write(buffer, showPopup);
        FixTags.PLAY_AUDIO.write(buffer, playAudio);
        FixTags.ALERT_STATUS.write(buffer, alertStatus);
        FixTags.NOT_EDITABLE.write(buffer, notEditable);
        // The count precedes the conditions and equals the number of conditions appended by the
        // loop below.
        FixTags.CONDITION_SIZE.write(buffer, this.conditions.size());
        if (tollId != null) {
            FixTags.TOLL_ID.write(buffer, tollId.toString());
        }
        for (int i = 0; i < this.conditions.size(); i++) {
            AlertCondition.writeTo((AlertCondition) this.conditions.get(i), buffer);
        }
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Boolean getActivated() {
        return activated;
    }

    public String getMtaBaseCurrencyValue() {
        return mtaBaseCurrencyValue;
    }

    public String getBgColor() {
        return bgColor;
    }

    public VectorList getConditions() {
        return conditions;
    }

    public void setConditions(VectorList conditions) {
        this.conditions = conditions;
    }

    public void setSendMessage(String sendMessage) {
        // Non-empty text is trimmed; null or empty text is stored as given.
        this.sendMessage = CommonUtils2.isNotEmpty(sendMessage) ? sendMessage.trim() : sendMessage;
    }

    public String getSendMessage() {
        return sendMessage;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String time) {
        expireTime = time;
    }

    public String getFgColor() {
        return fgColor;
    }

    /**
     * True as soon as any condition has the trade type id; an empty list gives false.
     */
    public boolean hasConditionOfKind() {
        for (Iterator iter = getConditions().iterator(); iter.hasNext(); ) {
            AlertCondition what = (AlertCondition) iter.next();
            if (CommonUtils2.equalObjects(what.getType(), ReportType.TRADE.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "AlertInfo[" +
            "id=" + id +
            ", name=" + name +
            ", conditions=" + describeConditions(conditions) +
            "]";
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean hasNotifyType() {
        // Both are needed: a type with an empty or missing destination gives false.
        return notifyType != null && !CommonUtils2.isEmptyText(notifyDestination);
    }

    public boolean isTriggered() {
        // A null flag counts as not triggered.
        return triggered != null && triggered;
    }

    /**
     * Applies a later update to this alert: each field the update holds as non-null overwrites the
     * local one, and null means unchanged. It returns false and changes nothing when the update
     * carries an id, name or account that differs from this alert's. A null id, name or account in
     * the update does not block the merge.
     */
    public boolean merge(AlertInfo anotherInfo) {
        if (((anotherInfo.getId() != null && !anotherInfo.getId().equals(id)) ||
            (anotherInfo.getName() != null && !anotherInfo.getName().equals(name))) ||
            (anotherInfo.getAccount() != null && !anotherInfo.getAccount().equals(account))) {
            // The mismatch is logged only when this alert's status is not inactive; a null status
            // is checked as empty text.
            if (!StatusChecks.isInactive(CommonUtils2.nullToEmpty(getAlertStatus()))) {
                CommonUtils2.logErrorMessage("Alerts with different ids, names or accounts cant be merged");
            }
            return false;
        }
        // Id, name, account, toll id, editable, mta defaults and base currency value are never
        // taken from the update.
        if (anotherInfo.tif != null) {
            tif = anotherInfo.tif;
        }
        if (anotherInfo.expireTime != null) {
            expireTime = anotherInfo.expireTime;
        }
        if (anotherInfo.repeatable != null) {
            repeatable = anotherInfo.repeatable;
        }
        if (anotherInfo.outsideRth != null) {
            outsideRth = anotherInfo.outsideRth;
        }
        if (anotherInfo.sendMessage != null) {
            sendMessage = anotherInfo.sendMessage;
        }
        if (anotherInfo.sendMessageAlt != null) {
            sendMessageAlt = anotherInfo.sendMessageAlt;
        }
        if (anotherInfo.message != null) {
            message = anotherInfo.message;
        }
        if (anotherInfo.showPopup != null) {
            showPopup = anotherInfo.showPopup;
        }
        if (anotherInfo.playAudio != null) {
            playAudio = anotherInfo.playAudio;
        }
        if (anotherInfo.alertStatus != null) {
            alertStatus = anotherInfo.alertStatus;
        }
        if (anotherInfo.notEditable != null) {
            notEditable = anotherInfo.notEditable;
        }
        if (anotherInfo.fgColor != null) {
            fgColor = anotherInfo.fgColor;
        }
        if (anotherInfo.bgColor != null) {
            bgColor = anotherInfo.bgColor;
        }
        if (anotherInfo.activated != null) {
            activated = anotherInfo.activated;
        }
        if (anotherInfo.triggered != null) {
            triggered = anotherInfo.triggered;
        }
        // The update's condition list is adopted by reference, so both alerts share one list
        // afterwards.
        if (anotherInfo.conditions != null) {
            conditions = anotherInfo.conditions;
        }
        if (anotherInfo.mtaTimezones != null) {
            mtaTimezones = anotherInfo.mtaTimezones;
        }
        if (anotherInfo.notifyType != null) {
            notifyType = anotherInfo.notifyType;
        }
        if (anotherInfo.notifyDestination != null) {
            notifyDestination = anotherInfo.notifyDestination;
        }
        return true;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Copies the settings field by field and each condition through AlertCondition.copy, so
     * editing the copy's conditions leaves this alert's alone. Status, colours, activated,
     * triggered, editable, mta timezones and base currency value are not copied and keep their
     * defaults.
     */
    public AlertInfo copy() {
        AlertInfo res = new AlertInfo();
        res.account = account;
        res.id = id;
        res.sendMessageAlt = sendMessageAlt;
        res.expireTime = expireTime;
        res.message = message;
        res.name = name;
        res.outsideRth = outsideRth;
        res.repeatable = repeatable;
        res.showPopup = showPopup;
        res.playAudio = playAudio;
        res.notEditable = notEditable;
        res.tif = tif;
        res.tollId = tollId;
        res.mtaDefaults = mtaDefaults;
        res.notifyType = notifyType;
        res.notifyDestination = notifyDestination;
        res.sendMessage = sendMessage;
        VectorList origConditions = getConditions();
        VectorList newConditions = new VectorList();
        for (int i = 0; i < origConditions.size(); i++) {
            newConditions.add(((AlertCondition) origConditions.get(i)).copy());
        }
        res.conditions = newConditions;
        return res;
    }

    /**
     * Fills each field from the matching tag of the record, then parses the toll id and appends
     * one AlertCondition for each condition sub-message, in the record's order.
     */
    public AlertInfo(AlertRecord record) {
        id = FixTags.ORDER_ID.getFrom(record);
        name = FixTags.ALERT_NAME.getFrom(record);
        account = FixTags.ACCOUNT.getFrom(record);
        tif = FixTags.TIF.getFrom(record);
        expireTime = FixTags.EXPIRE_TIME.getFrom(record);
        repeatable = FixTags.REPEATABLE.getFrom(record);
        outsideRth = FixTags.OUTSIDE_RTH.getFrom(record);
        sendMessage = FixTags.SEND_MESSAGE.getFrom(record);
        sendMessageAlt = FixTags.SEND_MESSAGE_FLAG.getFrom(record);
        message = FixTags.MESSAGE.getFrom(record);
        showPopup = FixTags.SHOW_POPUP.getFrom(record);
        playAudio = FixTags.PLAY_AUDIO.getFrom(record);
        alertStatus = FixTags.ALERT_STATUS.getFrom(record);
        notEditable = FixTags.NOT_EDITABLE.getFrom(record);
        fgColor = FixTags.FG_COLOR.getFrom(record);
        bgColor = FixTags.BG_COLOR.getFrom(record);
        activated = FixTags.ACTIVATED.getFrom(record);
        triggered = FixTags.TRIGGERED.getFrom(record);
        mtaDefaults = FixTags.MTA_DEFAULTS.getFrom(record);
        mtaTimezones = FixTags.MTA_TIMEZONES.getFrom(record);
        mtaBaseCurrencyValue = FixTags.MTA_BASE_CURRENCY_VALUE.getFrom(record);
        String strTollId = FixTags.TOLL_ID.getFrom(record);
        // An empty toll id is skipped; text that Long.parseLong rejects is logged and leaves
        // tollId null.
        if (!CommonUtils2.isEmptyText(strTollId)) {
            try {
                tollId = Long.parseLong(strTollId);
            } catch (Exception e) {
                CommonUtils2.logErrorMessage("Can't parse Tool ID value='" + strTollId + "'");
            }
        }
        notifyType = FixTags.NOTIFY_TYPE.getFrom(record);
        notifyDestination = FixTags.NOTIFY_DESTINATION.getFrom(record);
        VectorList conditionRecords = record.getConditions();
        for (int i = 0; i < conditionRecords.size(); i++) {
            conditions.add(new AlertCondition((FixMessage) conditionRecords.get(i)));
        }
    }

    /**
     * One alert condition: a type id that chooses how it is shown, a contract (conidEx) with an
     * optional description, an operator, a value, an optional trigger method, a logic bind ("a" or
     * "o", shown as and/or) and a time zone.
     */
    public static class AlertCondition {
        public String timeZone;
        public String logicBind;
        public String contractDescription;
        public String conidEx;
        public String operator;
        public Integer triggerMethod;
        public Integer type;
        public String value;

        public static void writeTo(AlertCondition condition, StringBuffer buffer) {
            // serialize relies on this full form, which includes the logic bind.
            condition.appendFull(buffer);
        }

        public Integer getTriggerMethod() {
            return triggerMethod;
        }

        public void setTriggerMethod(Integer triggerMethod) {
            this.triggerMethod = triggerMethod;
        }

        public String getConidEx() {
            return conidEx;
        }

        public void setConidEx(String conidEx) {
            this.conidEx = conidEx;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if ((o == null) || (getClass() != o.getClass())) {
                return false;
            }
            AlertCondition that = (AlertCondition) o;
            StringBuffer buf1 = new StringBuffer();
            StringBuffer buf2 = new StringBuffer();
            appendIdentity(buf1);
            that.appendIdentity(buf2);
            return CommonUtils2.equalStrings(buf1.toString(), buf2.toString());
        }

        public String getContractDescription() {
            return contractDescription;
        }

        public void setContractDescription(String contractDescription) {
            this.contractDescription = contractDescription;
        }

        /**
         * Copies all eight fields into a new, independent condition.
         */
        public AlertCondition copy() {
            AlertCondition res = new AlertCondition();
            res.type = type;
            res.conidEx = conidEx;
            res.contractDescription = contractDescription;
            res.operator = operator;
            res.triggerMethod = triggerMethod;
            res.value = value;
            res.logicBind = logicBind;
            res.timeZone = timeZone;
            return res;
        }

        public String getLogicBind() {
            return logicBind;
        }

        public void setLogicBind(String logicBind) {
            this.logicBind = logicBind;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }

        public void appendIdentity(StringBuffer buffer) {
            appendFields(buffer, true);
        }

        public final void appendFull(StringBuffer buffer) {
            appendFields(buffer, false);
        }

        // The identity form leaves out the logic bind, so conditions differing only in it compare equal.
        public final void appendFields(StringBuffer buffer, boolean isIdentity) {
            FixTags.CONDITION_TYPE.write(buffer, type);
            FixTags.CONID_EX.write(buffer, conidEx);
            FixTags.OPERATOR.write(buffer, operator);
            // Only the trigger method is skipped when null; every other tag is passed to write
            // whatever its value.
            if (triggerMethod != null) {
                FixTags.TRIGGER_METHOD.write(buffer, triggerMethod);
            }
            // Bidi marks are stripped from the value, so values that differ only in those marks
            // serialize, and compare, alike.
            FixTags.VALUE.write(buffer, BaseUIUtil.stripBidiMarks(value));
            if (!isIdentity) {
                FixTags.LOGIC_BIND.write(buffer, logicBind);
            }
            FixTags.TIME_ZONE.write(buffer, timeZone);
        }

        public Integer getType() {
            return type;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Shows the type name and only the non-empty parts; the time zone is shown whenever it
            // is not null.
            return "Condition[" +
                    "type=" + ReportType.fromId(type.intValue()).getName() +
                    (CommonUtils2.isNotEmpty(conidEx) ? ", conidEx=" + conidEx : "") +
                    (CommonUtils2.isNotEmpty(contractDescription) ? ", contractDescription=" + contractDescription : "") +
                    (CommonUtils2.isNotEmpty(operator) ? ", operator=" + operator : "") +
                    (triggerMethod != null ? ", triggerMethod=" + triggerMethod : "") +
                    (CommonUtils2.isNotEmpty(value) ? ", value=" + value : "") +
                    (CommonUtils2.isNotEmpty(logicBind) ? ", logicBind=" + logicBind : "") +
                    (timeZone != null ? ", m_timeZone=" + timeZone : "") +"]";
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Reads each condition tag from one condition sub-message; the contract description is
         * read here although appendFields never writes it.
         */
        public AlertCondition(FixMessage record) {
            type = FixTags.CONDITION_TYPE.getFrom(record);
            conidEx = FixTags.CONID_EX.getFrom(record);
            contractDescription = FixTags.CONTRACT_DESCRIPTION.getFrom(record);
            operator = FixTags.OPERATOR.getFrom(record);
            triggerMethod = FixTags.TRIGGER_METHOD.getFrom(record);
            value = FixTags.VALUE.getFrom(record);
            logicBind = FixTags.LOGIC_BIND.getFrom(record);
            timeZone = FixTags.TIME_ZONE.getFrom(record);
        }

        public AlertCondition() {
        }
    }
}
