/*
 * A print service's id, name and products; V2PrintService finds the products by searching its
 * document.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import java.util.List;

/**
 * A print service (the lab that prints an order).
 */
public interface IPrintService {
    String getId();

    String getName();

    List<IProduct> getProducts();
}
