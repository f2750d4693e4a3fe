/*
 * Passenger-list entry: an order id and its stroke_status, which reads as 0 when absent from the
 * JSON.
 */
package cn.seldenor.ezcx.client.apublic.model.entity;

public class OrdersBean {
    private int order_id;
    private int stroke_status;

    public int getOrder_id() {
        return order_id;
    }

    public int getStroke_status() {
        return stroke_status;
    }
}
