/*
 * Read-only Gson model of a taxi nearby-order response. Per the tests, its entries are copied
 * field by field into OrderListBean entries before a screen opens. It differs from OrderListBean
 * in calling the price transaction_price and in nesting origin and destination as objects.
 */
package cn.seldenor.ezcx.client.apublic.model.entity;

import java.util.List;

public class OrderListTwoBean {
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
         * Not Serializable, so it cannot go into an intent unchanged and has to be mapped first.
         */
        public static class OrdersBean {
            private int order_id;
            private int is_appointment;
            /**
             * Ends up in OrderListBean's offer_price.
             */
            private String transaction_price;
            private String offer_distance;
            private String distance;
            private String thank_fee;
            private String appointment_time;
            /**
             * Nested place objects; either is null when the JSON omits it, so check for null
             * before calling getAddress.
             */
            private PlaceBean origin;
            private PlaceBean destination;

            public int getOrder_id() {
                return order_id;
            }

            public int getIs_appointment() {
                return is_appointment;
            }

            public String getTransaction_price() {
                return transaction_price;
            }

            public String getOffer_distance() {
                return offer_distance;
            }

            public String getDistance() {
                return distance;
            }

            public String getThank_fee() {
                return thank_fee;
            }

            public String getAppointment_time() {
                return appointment_time;
            }

            public PlaceBean getOrigin() {
                return origin;
            }

            public PlaceBean getDestination() {
                return destination;
            }
        }

        public static class PlaceBean {
            private String address;

            public String getAddress() {
                return address;
            }
        }
    }
}
