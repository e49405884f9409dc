/* Stand-in for the Play Billing library's BillingFlowParams: what a purchase flow buys, for whom. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {

    final List<ProductDetailsParams> mProductDetailsParams;
    final String mObfuscatedAccountId;
    final String mObfuscatedProfileId;

    private BillingFlowParams(Builder builder) {
        mProductDetailsParams = builder.mProductDetailsParams;
        mObfuscatedAccountId = builder.mObfuscatedAccountId;
        mObfuscatedProfileId = builder.mObfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> mProductDetailsParams = new ArrayList<>();
        private String mObfuscatedAccountId = "";
        private String mObfuscatedProfileId = "";

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> params) {
            mProductDetailsParams = new ArrayList<>(params);
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            mObfuscatedAccountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            mObfuscatedProfileId = profileId;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails mProductDetails;
        final String mOfferToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            mProductDetails = productDetails;
            mOfferToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails mProductDetails;
            private String mOfferToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                mOfferToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails, mOfferToken);
            }
        }
    }
}
