/*
 * Gson model of an order list response whose entries carry the fields a pop-up screen shows.
 * Entries have only setters, so they are filled by Gson or by copying fields in; the tests expect
 * taxi results from OrderListTwoBean to be mapped into them and one entry passed as the "dataBean"
 * intent extra. Int fields default to 0 and always appear in Gson output, while unset strings stay
 * null and are left out, as in the expected {"order_id":11,"is_appointment":0,"offer_price":"20"}.
 */
package cn.seldenor.ezcx.client.apublic.model.entity;

import java.io.Serializable;
import java.util.List;

public class OrderListBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<OrdersBean> orders;

        public List<OrdersBean> getOrders() {
            return orders;
        }

        /**
         * Serializable so a single entry can travel in an intent; the surrounding holders are not,
         * so only one entry is passed at a time.
         */
        public static class OrdersBean implements Serializable {
            private int order_id;
            private int is_appointment;
            /**
             * Price field for both list kinds; for taxi orders the tests expect transaction_price
             * to be copied here.
             */
            private String offer_price;
            private String offer_distance;
            private String distance;
            private String thank_fee;
            private String appointment_time;
            /**
             * Plain address strings here, whereas OrderListTwoBean nests them as objects holding
             * an address.
             */
            private String origin;
            private String destination;

            public void setOrder_id(int order_id) {
                this.order_id = order_id;
            }

            public void setIs_appointment(int is_appointment) {
                this.is_appointment = is_appointment;
            }

            public void setOffer_price(String offer_price) {
                this.offer_price = offer_price;
            }

            public void setOffer_distance(String offer_distance) {
                this.offer_distance = offer_distance;
            }

            public void setDistance(String distance) {
                this.distance = distance;
            }

            public void setThank_fee(String thank_fee) {
                this.thank_fee = thank_fee;
            }

            public void setAppointment_time(String appointment_time) {
                this.appointment_time = appointment_time;
            }

            public void setOrigin(String origin) {
                this.origin = origin;
            }

            public void setDestination(String destination) {
                this.destination = destination;
            }
        }
    }
}
