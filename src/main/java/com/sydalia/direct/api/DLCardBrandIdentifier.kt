package com.sydalia.direct.api

/**
 * Identifiers of the card brands in the country tables; [id] is the brand's code.
 */
enum class DLCardBrandIdentifier(val id: String) {
    VISA("VI"), VISA_DEBIT("VD"), MASTERCARD("MC"), MASTERCARD_DEBIT("MD"), AMERICAN_EXPRESS("AE"),
    DINERS("DC"), DISCOVER("DI"), JCB("JC"), UNIONPAY("UP"), MAESTRO("MS"), ELO("EL"), HIPERCARD("HI"),
    MERCADO_PAGO("MP"), NATIVA("NT"), CABAL("CL"), CABAL_DEBIT("LD"), TARJETA_SHOPPING("TS"),
    CENCOSUD("CS"), ARGENCARD("AG"), NARANJA("NJ"), CORDOBESA("CO"), CMR("CM"), MEEZA("ME"), MAGNA("MG"),
    PRESTO("PR"), OCA("OA"), LIDER("LI"), VERVE("VE"),
}
