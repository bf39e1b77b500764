/*
 * Maps order request properties to FIX tags and back through a shared list of AbstractOrderField
 * descriptors. Each descriptor pairs a tag description with createValue, which pulls one value
 * from an OrderRequest2 or returns null to leave the tag out. writeOrderFields walks the list in
 * order to fill an outgoing OrderSubmitMessage, and readMessageFields walks the same list to copy
 * matching tags from an incoming MessageProxy. Only descriptors in the fields list take part in
 * either pass; the static fields below are descriptors, each with its own rule for when it yields
 * no tag.
 */
package orders;

import static app.text.tags.FixTags.*;

import java.util.ArrayList;
import java.util.List;

import control.AllowedFeatures;

import app.message.FixFieldMap;
import app.message.MessageProxy;

import org.json.JSONObject;

import app.text.tags.FixTag;
import app.text.tags.FixTags.FixTagDescription;


import utils.CommonUtils2;

public class OrderFields3 {
	/**
	 * Shared registry whose order is the order in which tags are added to messages; a descriptor
	 * added twice is read and written twice.
	 */
	public static final List<AbstractOrderField> fields = new ArrayList<>();

	/**
	 * Appends without a duplicate or null check.
	 */
	public static void registerField(AbstractOrderField ofi) {
		fields.add(ofi);
	}

	/**
	 * Copies every registered tag that is present in the proxy's parsed FIX map; registered tags
	 * missing from the map are skipped, so the message holds only what the incoming text carried.
	 */
	public static void readMessageFields(final MessageProxy _msgProxy, OrderSubmitMessage _orderRequestMsg) {
		FixFieldMap fixMap = _msgProxy.getParsedMessage();
		for (int i = 0, size = fields.size(); i < size; i++) {
			AbstractOrderField ofi = fields.get(i);
			FixTagDescription field = ofi.getField();
			if (field.hasIn(fixMap)) {
				_orderRequestMsg.addField(field.readFrom(fixMap));
			}
		}
	}

	/**
	 * With an allocation strategy the registry is bypassed: only ORDER_ALLOCATION_STRATEGY with
	 * value true is added, so side, size, prices and every other registered tag are left out.
	 * Otherwise each registered descriptor is asked in order, and a null from createValue means
	 * that tag is omitted.
	 */
	public static void writeOrderFields(OrderRequest2 _origReq, OrderSubmitMessage _orderRequestMsg) {
		if (_origReq.hasAllocationStrategy()) {
			_orderRequestMsg.addField(ORDER_ALLOCATION_STRATEGY.create(true));
		} else {
			for (int i = 0, size = fields.size(); i < size; i++) {
				AbstractOrderField _ofi = fields.get(i);
				FixTag fixField = _ofi.createValue(_origReq);
				if (fixField != null) {
					_orderRequestMsg.addField(fixField);
				}
			}
		}
	}

	public static final AbstractOrderField conidex = new AbstractOrderField("conidex", CONIDEX) {
		public FixTag createValue(OrderRequest2 _r) {
			return CONIDEX.create(_r.getConidex());
		}
	};

	/**
	 * Takes getTargetConidEx, not getConidex, so this tag can differ from the conidex tag.
	 */
	public static final AbstractOrderField swapConidex = new AbstractOrderField("swap_conidex", SWAP_CONIDEX) {
		public FixTag createValue(OrderRequest2 _r) {
			return SWAP_CONIDEX.create(_r.getTargetConidEx());
		}
	};

	public static final AbstractOrderField side = new AbstractOrderField("side", SIDE) {
		public FixTag createValue(OrderRequest2 _r) {
			return SIDE.create(_r.getSide());
		}
	};

	public static final AbstractOrderField account = new AbstractOrderField("account", ACCOUNT) {
		public FixTag createValue(OrderRequest2 _r) {
			return ACCOUNT.create(_r.getAccount());
		}
	};

	/**
	 * Size and cash quantity share getQuantity(); exactly one of the two tags is produced, chosen by
	 * isCashQuantity().
	 */
	public static final AbstractOrderField size = new AbstractOrderField("size", SIZE) {
		public FixTag createValue(OrderRequest2 _r) {
			return _r.isCashQuantity() ? null : SIZE.create(_r.getQuantity());
		}
	};

	/**
	 * Counterpart of size: the same getQuantity() value goes out as a cash quantity only when
	 * isCashQuantity() is true.
	 */
	public static final AbstractOrderField cashQuantity = new AbstractOrderField("cash quantity", CASH_QTY) {
		public FixTag createValue(OrderRequest2 r) {
			return r.isCashQuantity() ? CASH_QTY.create(r.getQuantity()) : null;
		}
	};

	public static final AbstractOrderField tif = new AbstractOrderField("tif", TIF) {
		public FixTag createValue(OrderRequest2 _r) {
			return TIF.create(_r.getTif());
		}
	};

	public static final AbstractOrderField type = new AbstractOrderField("type", TYPE) {
		public FixTag createValue(OrderRequest2 _r) {
			return TYPE.create(_r.getOrderType());
		}
	};

	/**
	 * The request value goes through CommonUtils2.toLong and is then narrowed to int, so a value
	 * outside the int range wraps instead of failing.
	 */
	public static final AbstractOrderField displaySize = new AbstractOrderField("display size", DISPLAY_SIZE) {
		public FixTag createValue(OrderRequest2 _r) {
			return DISPLAY_SIZE.create((int) CommonUtils2.toLong(_r.getDisplaySize()));
		}
	};

	public static final AbstractOrderField limitPrice = new AbstractOrderField("limit price", LIMIT_PRICE) {
		public FixTag createValue(OrderRequest2 _r) {
			return LIMIT_PRICE.createNumberField(_r.getLimitPrice());
		}
	};

	/**
	 * A stop price that is null or rejected by isValidDouble is passed on as null, so only a
	 * usable number reaches createNumberField.
	 */
	public static final AbstractOrderField stopPrice = new AbstractOrderField("stop price", STOP_PRICE) {
		public FixTag createValue(OrderRequest2 _r) {
			return STOP_PRICE
					.createNumberField(_r.getStopPrice() != null && CommonUtils2.isValidDouble(_r.getStopPrice().doubleValue()) ? _r.getStopPrice() : null);
		}
	};

	public static final AbstractOrderField offsetAmount = new AbstractOrderField("offset amount", OFFSET_AMOUNT) {
		public FixTag createValue(OrderRequest2 _r) {
			return OFFSET_AMOUNT.create(_r.getOffsetAmount());
		}
	};

	public static final AbstractOrderField offsetPercent = new AbstractOrderField("offset percent", OFFSET_PERCENT) {
		public FixTag createValue(OrderRequest2 _r) {
			return OFFSET_PERCENT.create(_r.getOffsetPercent());
		}
	};

	public static final AbstractOrderField trailingAmount = new AbstractOrderField("trailing amount", TRAILING_AMOUNT) {
		public FixTag createValue(OrderRequest2 _r) {
			return TRAILING_AMOUNT.create(_r.getTrailingAmount());
		}
	};

	public static final AbstractOrderField trailingAmountUnit = new AbstractOrderField("trailing amount unit",
			TRAILING_AMOUNT_UNIT) {
		public FixTag createValue(OrderRequest2 _r) {
			return TRAILING_AMOUNT_UNIT.create(_r.getTrailingAmountUnit());
		}
	};

	public static final AbstractOrderField startTime = new AbstractOrderField("start time", START_TIME) {
		public FixTag createValue(OrderRequest2 _r) {
			return START_TIME.create(_r.getStartTime());
		}
	};

	public static final AbstractOrderField endTime = new AbstractOrderField("end time", END_TIME) {
		public FixTag createValue(OrderRequest2 _r) {
			return END_TIME.create(_r.getEndTime());
		}
	};

	public static final AbstractOrderField outsideRth = new AbstractOrderField("outside_rth", OUTSIDE_RTH) {
		public FixTag createValue(OrderRequest2 _r) {
			return OUTSIDE_RTH.create(_r.getOutsideRth());
		}
	};
	
	public static final AbstractOrderField optionAcct = new AbstractOrderField("option_acct", OPTION_ACCT) {
		public FixTag createValue(OrderRequest2 _r) {
			return OPTION_ACCT.create(_r.getOptionAcct());
		}
	};
	
	public static final AbstractOrderField localOrderId = new AbstractOrderField("local order id", LOCAL_ORDER_ID) {
		public FixTag createValue(OrderRequest2 _r) {
			return LOCAL_ORDER_ID.create(_r.getLocalOrderId());
		}
	};
	
	public static final AbstractOrderField parentOrderId = new AbstractOrderField("parent order id", PARENT_ORDER_ID) {
		public FixTag createValue(OrderRequest2 _r) {
			return PARENT_ORDER_ID.create(_r.getParentOrderId());
		}
	};
	
	public static final AbstractOrderField toolId = new AbstractOrderField("tool id", TOOL_ID) {
		public FixTag createValue(OrderRequest2 _r) {
			return TOOL_ID.create(_r.getToolId());
		}
	};
	
	public static final AbstractOrderField orderId = new AbstractOrderField("order id", ORDER_ID) {
		public FixTag createValue(OrderRequest2 _r) {
			return ORDER_ID.create(_r.getOrderId());
		}
	};
	
	public static final AbstractOrderField modifyChildren = new AbstractOrderField("modify_children", MODIFY_CHILDREN) {
		public FixTag createValue(OrderRequest2 _r) {
			return MODIFY_CHILDREN.create(_r.getModifyChildren());
		}
	};

	public static final AbstractOrderField orderExtraAttributes = new AbstractOrderField("order extra attributes",
			ORDER_EXTRA_ATTRIBUTES) {
		public FixTag createValue(OrderRequest2 _r) {
			// bit 1: extra attribute flag, bit 2: limit price at Double.MAX_VALUE for this order type
			Long flags = 0L;
			if (_r.getExtraAttributeFlag() != null && _r.getExtraAttributeFlag()) {
				flags |= 1L;
			}
			// Bit 2 applies only to advanced order types; for any other type a limit price of
			// Double.MAX_VALUE leaves the flags unchanged.
			if (OrderTypeToken.fromCode(_r.getOrderType()).isAdvancedType()) {
				if (_r.getLimitPrice() != null && _r.getLimitPrice().doubleValue() == Double.MAX_VALUE) {
					flags |= 2L;
				}
			}
			// With no bit set, null is passed instead of 0. Example: flag true plus an advanced
			// type with limit Double.MAX_VALUE gives 1 | 2 = 3; flag true alone gives 1; a null
			// Boolean flag counts as false.
			return ORDER_EXTRA_ATTRIBUTES.create(flags > 0 ? flags : null);
		};
	};

	public static final AbstractOrderField limitPriceOffset = new AbstractOrderField("limit price offset", LIMIT_PRICE_OFFSET) {
		public FixTag createValue(OrderRequest2 _r) {
			return LIMIT_PRICE_OFFSET.create(_r.getLimitPriceOffset());
		}
	};

	public static final AbstractOrderField allocationMethod = new AbstractOrderField("allocation method", ALLOCATION_METHOD) {
		public FixTag createValue(OrderRequest2 _r) {
			return ALLOCATION_METHOD.create(_r.getAllocationMethod());
		}
	};

	public static final AbstractOrderField allocationPctChange = new AbstractOrderField("allocation pct. change", ALLOCATION_PCT_CHANGE) {
		public FixTag createValue(OrderRequest2 _r) {
			return ALLOCATION_PCT_CHANGE.create(_r.getAllocationPctChange());
		}
	};

	/**
	 * Sent under ORDER_ORIGIN_SECOND rather than a tag named after the field.
	 */
	public static final AbstractOrderField orderOrigin = new AbstractOrderField("order_origin", ORDER_ORIGIN_SECOND) {
		public FixTag createValue(OrderRequest2 _r) {
			return ORDER_ORIGIN_SECOND.create(_r.getOrderOrigin());
		}
	};

	public static final AbstractOrderField muniComplianceStr = new AbstractOrderField("muni_compliance_str", MUNI_COMPLIANCE_STR) {
		public FixTag createValue(OrderRequest2 _r) {
			return MUNI_COMPLIANCE_STR.create(_r.getMuniComplianceStr());
		}
	};

	public static final AbstractOrderField decisionMaker = new AbstractOrderField("decision_maker", DECISION_MAKER) {
		public FixTag createValue(OrderRequest2 _r) {
			return DECISION_MAKER.create(_r.getDecisionMaker());
		}
	};
	
	public static final AbstractOrderField usePriceManagementAlgo = new AbstractOrderField("use_price_management_algo", USE_PRICE_MANAGEMENT_ALGO) {
		public FixTag createValue(OrderRequest2 _r) {
		  // The feature check runs on every write; while PRICE_ALGO_ATTRIBUTE is off, the request
		  // value is ignored and no tag is produced.
		  if (AllowedFeatures.PRICE_ALGO_ATTRIBUTE.isAllowed()) {
		    return USE_PRICE_MANAGEMENT_ALGO.create(_r.usePriceManagementAlgo());
		  } else {
		    return null;
		  }
		}
	};

  /** Cash quantity */
  public static final AbstractOrderField cashQuantityValue = new AbstractOrderField("cash_quantity_value", CASH_QUANTITY_VALUE) {
    // Unlike cashQuantity, this tag is not gated by isCashQuantity.
    public FixTag createValue(OrderRequest2 _r) {
      return CASH_QUANTITY_VALUE.create(_r.getCashQuantityValue());
    }
  };

  /** Conversion order flag */
  public static final AbstractOrderField conversionOrder = new AbstractOrderField("conversion_order", CONVERSION_ORDER) {
    public FixTag createValue(OrderRequest2 _r) {
      return CONVERSION_ORDER.create(_r.getConversionOrder());
    }
  };
  
  public static final AbstractOrderField manualOrderTime = new AbstractOrderField("manual_order_time", MANUAL_ORDER_TIME) {
    public FixTag createValue(OrderRequest2 _r) {
      // A null time yields no tag, so create only ever sees a non-null time; the cancel time below
      // follows the same rule.
      return _r.getManualOrderTime() == null ? null : MANUAL_ORDER_TIME.create(_r.getManualOrderTime());
    }
  };
  
  public static final AbstractOrderField hasManualTimeUi = new AbstractOrderField("has_manual_time_ui", HAS_MANUAL_TIME_UI) {
    public FixTag createValue(OrderRequest2 _r) {
      return HAS_MANUAL_TIME_UI.create(_r.getHasManualTimeUi());
    }
  };
  
  public static final AbstractOrderField manualOrderCancelTime = new AbstractOrderField("manual_order_cancel_time", MANUAL_ORDER_CANCEL_TIME) {
    public FixTag createValue(OrderRequest2 _r) {
      return _r.getManualOrderCancelTime() == null ? null : MANUAL_ORDER_CANCEL_TIME.create(_r.getManualOrderCancelTime());
    }
  };
  
  public static final AbstractOrderField algoStrategy = new AbstractOrderField("algo_strategy", ALGO_STRATEGY) {
      public FixTag createValue(OrderRequest2 _r) {
          // Empty text is treated like null, so a blank strategy produces no tag;
          // algoStrategyParams uses the same test.
          return CommonUtils2.isEmptyText( _r.getAlgoStrategy() )
                  ? null
                  : ALGO_STRATEGY.create( _r.getAlgoStrategy() );
      }
  };

  public static final AbstractOrderField algoStrategyParams = new AbstractOrderField("algo_strategy_params", ALGO_STRATEGY_PARAMS) {
      public FixTag createValue(OrderRequest2 _r) {
          return CommonUtils2.isEmptyText( _r.getAlgoStrategyParams() )
                  ? null
                  : ALGO_STRATEGY_PARAMS.create( _r.getAlgoStrategyParams() );
      }
  };

  /**
   * Sent under EUCOSTS_STATS.
   */
  public static final AbstractOrderField costsStats = new AbstractOrderField("costs stats", EUCOSTS_STATS) {
    public FixTag createValue(OrderRequest2 _r) {
      return EUCOSTS_STATS.create(_r.getCostsStats());
    }
  };

  public static final AbstractOrderField jsonPayload = new AbstractOrderField("json_payload", JSON_PAYLOAD) {
    public FixTag createValue(OrderRequest2 _r) {
      // The JSON object is serialized with toString at write time; a null payload passes null to
      // create.
      JSONObject jObj = _r.getJsonPayload();
      return JSON_PAYLOAD.create(jObj != null ? jObj.toString() : null);
    }
  };
}
