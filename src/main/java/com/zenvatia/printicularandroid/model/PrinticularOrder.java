package com.zenvatia.printicularandroid.model;

import com.galvaren.printicularsdk.model.jsonapi.base.IClient;
import com.galvaren.printicularsdk.model.jsonapi.base.IClientPrintService;
import com.zenvatia.printicularandroid.model.v2.V2LineItem;
import com.zenvatia.printicularandroid.model.v2.V2OrderItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The order the user builds: the cart's items and the client and print service it goes to.
 */
public class PrinticularOrder implements Serializable {
    private final List<OrderItem> orderItems = new ArrayList<>();
    private final List<V2OrderItem> v2OrderItems = new ArrayList<>();
    private IClient client;
    private IClientPrintService clientPrintService;

    public List<OrderItem> getOrderItems() {
        return orderItems;
    }

    public List<V2OrderItem> getV2OrderItems() {
        return v2OrderItems;
    }

    /**
     * The line items of all v2 order items, in order.
     */
    public List<V2LineItem> getAllV2LineItems() {
        List<V2LineItem> lineItems = new ArrayList<>();
        for (V2OrderItem orderItem : v2OrderItems) {
            lineItems.addAll(orderItem.getLineItems());
        }
        return lineItems;
    }

    public IClient getClient() {
        return client;
    }

    public void setClient(IClient client) {
        this.client = client;
    }

    public IClientPrintService getClientPrintService() {
        return clientPrintService;
    }

    public void setClientPrintService(IClientPrintService clientPrintService) {
        this.clientPrintService = clientPrintService;
    }
}
