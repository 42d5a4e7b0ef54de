/**
 * Per-unit switch state: banks holds eight relay bit masks, one bit per relay, next to card info
 * and a sub-type code.
 */
class SwitchUnitInfo
{
	static final int SUB_TYPE_HV   = 0;
	static final int SUB_TYPE_CONT = 1;
	static final int SUB_TYPE_ISO  = 2;
	int     card_info[][] = new int[8][2];
	int     banks[]       = new int[8]; /* Relay bit mask for each bank. */
	static final int V7X_BANK_HV     = 0;
	static final int V7X_BANK_CONT   = 1;
	static final int V7X_BANK_RETURN = 2;
	int     sub_type;
}
