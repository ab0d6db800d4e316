/*
 * Holds the card data as trimmed strings built from text input. The short constructor fills only
 * phone and email and leaves the card fields empty.
 */
package ru.zenrenix.www.Storage.BankCard;

/**
 * A bank card: the data typed to register it at the pay gateway, or a card the gateway has
 * registered (its number masked by the gateway).
 */
public class BankCard {
    public String phone = "";
    public String email = "";
    public String cardNumber = "";
    public String owner = "";
    public String date = "";
    public String cvv = "";

    /** Card data are typed on the gateway's page (ConfirmationTypeEnum.WebForm). */
    public BankCard(CharSequence phone, CharSequence email) {
        // toString() is called on every CharSequence argument, so passing null throws a
        // NullPointerException.
        this.phone = phone.toString().trim();
        this.email = email.toString().trim();
    }

    public BankCard(CharSequence phone, CharSequence email, CharSequence cardNumber, CharSequence owner,
                    CharSequence date, CharSequence cvv) {
        this(phone, email);
        this.cardNumber = cardNumber.toString().trim();
        this.owner = owner.toString().trim();
        this.date = date.toString().trim();
        this.cvv = cvv.toString().trim();
    }

    /** Shown in the list of payment methods. */
    @Override
    public String toString() {
        // An empty string for a card made with the short constructor.
        return cardNumber;
    }
}
