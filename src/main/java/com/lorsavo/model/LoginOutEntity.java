/*
 * Wraps a login reply as an error code, an error message and a nested Data holding the merchant
 * id, user, token, name, points, an address string and a display subject.
 */
package com.lorsavo.model;

public class LoginOutEntity {
    /**
     * Boxed, so a reply without errno leaves this field null; check for null before unboxing.
     */
    private Integer errno;
    private String errmsg;
    private Data data;

    public LoginOutEntity() {
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Integer getErrno() {
        return errno;
    }

    public void setErrno(Integer errno) {
        this.errno = errno;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    /**
     * Inside this class, Data means this nested class, not com.lorsavo.model.Data.
     */
    public static class Data {

        private String merId;//store 资料里的id
        private SysUser user;
        private String token;  //用户token
        private String merName;//商家名称
        private Integer point;//积分
        private String bltAddress;
        private String subject;


        public String getBltAddress() {
            return bltAddress;
        }

        public void setBltAddress(String bltAddress) {
            this.bltAddress = bltAddress;
        }

        public Integer getPoint() {
            return point;
        }

        public void setPoint(Integer point) {
            this.point = point;
        }

        public String getMerName() {
            return merName;
        }

        public void setMerName(String merName) {
            this.merName = merName;
        }

        /**
         * Returns a fixed default text when subject is null or empty, and the stored value
         * otherwise. The field itself is not changed, so setSubject("") followed by getSubject()
         * still yields the default.
         */
        public String getSubject() {
            if (subject == null || "".equals(subject)) {
                return "扫码免费办理成为会员";
            }
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        /**
         * Shop name and merchant name share one field: setShopName("A") makes getMerName() return
         * "A", and setMerName overwrites whatever setShopName stored.
         */
        public String getShopName() {
            return merName;
        }

        public void setShopName(String shopName) {
            this.merName = shopName;
        }

        public String getMerId() {
            return merId;
        }

        public void setMerId(String merId) {
            this.merId = merId;
        }

        public SysUser getUser() {
            return user;
        }

        public void setUser(SysUser user) {
            this.user = user;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
