/*
 * Model of an order push arriving on the socket. The tests push these as lines and expect
 * stroke_id, order_id and is_friendshake as extras on the pop-up intent.
 */
package cn.seldenor.ezcx.client.apublic.model.entity;

public class SendOrderBean {
    private int status;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int stroke_id;
        private int order_id;
        private int is_friendshake;

        public int getStroke_id() {
            return stroke_id;
        }

        public int getOrder_id() {
            return order_id;
        }

        public int getIs_friendshake() {
            return is_friendshake;
        }
    }
}
