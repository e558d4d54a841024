// Stands in for the offer-wall SDK's listener of the offer list answer.
package com.garsanex.offerwall;

import java.util.ArrayList;

public interface OfferListNotifier {
	void getOfferListResponse(ArrayList<OfferObj> offers, ArrayList<TransactionObj> transactions);

	void getOfferListResponseFailed(String error);
}
