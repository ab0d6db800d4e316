/*
 * Each constant carries the number sent for it, read with getNumber(): Economy 1, Comfort 2,
 * Business 3, whatever the constants' order.
 */
package ru.zenrenix.www.Storage.Distrib;

/**
 * Tariff class of a market order; the numbers are the values sent for
 * DistribOrdersParamsEnum.MarketOrderClass.
 */
public enum MarketOrderClassEnum {
    Economy(1),
    Comfort(2),
    Business(3);

    private int number;

    private MarketOrderClassEnum(int num) {
        number = num;
    }

    public int getNumber() {
        return number;
    }
}
