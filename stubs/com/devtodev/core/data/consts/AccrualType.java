// Stands in for the devtodev analytics SDK currency accrual kinds.
package com.devtodev.core.data.consts;

public enum AccrualType {
	Earned,
	Purchased
}
