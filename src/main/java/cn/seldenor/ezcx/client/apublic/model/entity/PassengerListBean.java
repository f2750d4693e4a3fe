/*
 * Passenger-list response: status, the error_desc that the tests expect shown as a toast on a
 * non-200 status, and data.orders of OrdersBean entries to search for the pushed order.
 */
package cn.seldenor.ezcx.client.apublic.model.entity;

import java.util.List;

public class PassengerListBean {
    private int status;
    private String error_desc;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getError_desc() {
        return error_desc;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<OrdersBean> orders;

        public List<OrdersBean> getOrders() {
            return orders;
        }
    }
}
