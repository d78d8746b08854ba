package fm.icelink;

import fm.ArrayListExtensions;
import fm.Global;

/**
 * Arguments associated with local candidate link events.
 */
public class LinkLocalAddressesArgs
	extends BaseLinkArgs
{
	/**
	 * Replaced as a whole by setLocalAddresses. The remove and swap methods edit it in place.
	 */
	private java.util.ArrayList<String> __localAddresses = new java.util.ArrayList<String>();
	
	 /**
     * Finds the index of the specified local address, or -1 if it is not in the list.
     */
	public int findLocalAddressIndex(String address) {
		for (int i = 0; i < ArrayListExtensions.getCount(__localAddresses); i++) {
            // Returns the first matching index, so later duplicates are not found.
            if (Global.equals(ArrayListExtensions.getItem(__localAddresses).get(i), address)) {
				return i;
            }
		}

		return -1;
	}
	
	public String[] getLocalAddresses() {
		// Returns a new array on each call. Writing to it leaves the list unchanged.
		return __localAddresses.toArray(new String[] {});
	}
	
	public LinkLocalAddressesArgs(String[] localAddresses) {
        this();
		
		this.setLocalAddresses(localAddresses);
	}
    
    private LinkLocalAddressesArgs() {
	}
	
	 /**
     * Removes a local address from the list.
     */
	public boolean removeLocalAddress(int index) {
		// An out-of-range index returns false and changes nothing. Entries after index shift down
		// by one.
		if (index >= 0 && index < ArrayListExtensions.getCount(__localAddresses)) {
            ArrayListExtensions.removeAt(__localAddresses, index);
			return true;
		}
		else {
			return false;
		}
	}
	
	public void setLocalAddresses(String[] value) {
		java.util.ArrayList<String> temp = new java.util.ArrayList<String>();
        ArrayListExtensions.addRange(temp, value);
		__localAddresses = temp;
	}
	
	 /**
     * Swap two local candidate addresses in the list.
     */
	public boolean swapLocalAddresses(int index1, int index2) {
		// Both indexes must be in range. Equal indexes are allowed and leave the list unchanged.
		if (index1 >= 0 && index1 < ArrayListExtensions.getCount(__localAddresses) && index2 >= 0 && index2 < ArrayListExtensions.getCount(__localAddresses)) {
			String temp = ArrayListExtensions.getItem(__localAddresses).get(index1);
            ArrayListExtensions.getItem(__localAddresses).set(index1, ArrayListExtensions.getItem(__localAddresses).get(index2));
            ArrayListExtensions.getItem(__localAddresses).set(index2, temp);
			return true;
		}
		else {
			return false;
		}
	}
}
