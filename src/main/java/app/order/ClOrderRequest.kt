/*
 * Builds reply-expecting request messages of type CL that differ by their REQUEST_MODE value.
 * createRequest sends only a new id and the mode. createFromOrder and createPending copy every
 * field of a ContractSummary through populate and then add their own mode.
 */
package app.order

import app.message.FixMessage
import app.text.tags.FixTags

class ClOrderRequest : FixMessage("CL") {

    override fun expectsReply() = true

    companion object {

        @JvmStatic
        fun createRequest(): ClOrderRequest {
            var blank = ClOrderRequest()
            blank.addNewId()
            blank.addField(FixTags.REQUEST_MODE.create("R"))
            return blank
        }

        @JvmStatic
        fun createFromOrder(contractSummary: ContractSummary): ClOrderRequest {
            var request = populate(contractSummary)
            request.addField(FixTags.REQUEST_MODE.create("F"))
            return request
        }

        @JvmStatic
        fun createPending(contractSummary: ContractSummary): ClOrderRequest {
            var request = populate(contractSummary)
            request.addField(FixTags.REQUEST_MODE.create("P"))
            return request
        }

        /**
         * Each call adds a fresh id. No mode field is added here, so a populate result used
         * directly carries no REQUEST_MODE. Price, start time and end time go through
         * createNumberField, and the other fields are added as plain fields.
         */
        fun populate(contractSummary: ContractSummary): ClOrderRequest {
            var request = ClOrderRequest()
            request.addNewId()
            request.addField(FixTags.RANK.create(contractSummary.rank))
            request.addField(FixTags.LABEL.create(contractSummary.label))
            request.addField(FixTags.SYMBOL.create(contractSummary.symbol))
            request.addField(FixTags.EXCHANGE.create(contractSummary.exchange))
            request.addField(FixTags.PRICE.createNumberField(contractSummary.price))
            request.addField(FixTags.CURRENCY.create(contractSummary.currency))
            request.addField(FixTags.TYPE.create(contractSummary.type))
            request.addField(FixTags.CATEGORY.create(contractSummary.category))
            request.addField(FixTags.FACTOR.create(contractSummary.factor))
            request.addField(FixTags.START_TIME.createNumberField(contractSummary.startTime))
            request.addField(FixTags.END_TIME.createNumberField(contractSummary.endTime))
            return request
        }
    }
}
