/*
 * Two ways the gateway can register a card; PayGateSettings uses WebForm unless told otherwise.
 */
package ru.zenrenix.www.PayGate;

/**
 * How a bank card is registered at the pay gateway: WebForm - the card data are typed on the
 * gateway's own page, the app sends only phone and e-mail; InApp - the app's form takes the card
 * data too.
 */
public enum ConfirmationTypeEnum {
    WebForm,
    InApp
}
