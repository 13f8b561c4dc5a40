/*
 * Turns a V2PrintService into the older print-service form used in the list that
 * PrinticularSDK.getPrintServices returns.
 */
package com.galvaren.printicularsdk.model.jsonapi;

/**
 * The older form of a print service: a V2PrintService taken into a print-service list.
 */
public class PrintService extends V2PrintService {

    public PrintService() {
    }

    /**
     * Every other field keeps its default.
     */
    public PrintService(V2PrintService printService) {
        setId(printService.getId());
        setType(printService.getType());
        name = printService.getName();
    }
}
