/*
 * A plain holder that Gson fills from the gateway's settings answer; any field the answer lacks
 * keeps its initial value here.
 */
package ru.zenrenix.www.PayGate;

/**
 * Options of the pay gateway, loaded by PayGateAPI.loadSettings.
 */
public class PayGateSettings {
    /**
     * WebForm unless the gateway names another type.
     */
    private ConfirmationTypeEnum registerCardType = ConfirmationTypeEnum.WebForm;
    /**
     * Off unless the gateway turns it on; the agreement texts default to empty.
     */
    private boolean useAgreement = false;
    private String agreementName = "";
    private String agreementText = "";
    private String purseAgreementText = "";

    public ConfirmationTypeEnum getRegisterCardType() {
        return registerCardType;
    }

    /** Whether the driver must accept the card agreement before a card is added. */
    public boolean isUseAgreement() {
        return useAgreement;
    }

    public String getAgreementName() {
        return agreementName;
    }

    public String getAgreementText() {
        return agreementText;
    }

    /** The offer the driver accepts when a purse is created. */
    public String getPurseAgreementText() {
        return purseAgreementText;
    }
}
