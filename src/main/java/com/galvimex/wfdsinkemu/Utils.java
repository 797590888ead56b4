/*
 * Static, stateless network helpers for the Wi-Fi P2P link. getLocalIPAddress finds this device's
 * IPv4 address on the P2P interface. getPeerIPFromOwnIP then scans the kernel ARP table for a peer
 * whose first three address parts match that address, and it prefers an entry whose MAC nearly
 * matches the given one. getDottedDecimalIP turns raw address bytes into text.
 */
package com.galvimex.wfdsinkemu;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Utils {

	/**
	 * The name is used inside a regex, so any interface whose name contains this text matches.
	 */
	private static final String p2pInt = "p2p-p2p0";
    
	/**
	 * Returns null if peerMAC does not split into 6 parts, if ownIP does not split into 4, or if
	 * no ARP row shares the first three parts of ownIP. A same-range row with at least five of six
	 * MAC parts equal is returned at once; otherwise the last same-range row read wins. For
	 * example, with ownIP A.B.C.1, a row A.B.C.23 whose MAC differs only in its last part gives
	 * mac_match 5, so A.B.C.23 is returned.
	 */
	public static String getPeerIPFromOwnIP(String ownIP, String peerMAC){
	    BufferedReader br = null;
	    String[] line_arr;
	    String[] retIP = new String[10];

	    int retipcount=0;
	    
	    retIP[0]="";
	    retIP[1]="";
	    retIP[2]="";
	    retIP[3]="";
	    retIP[4]="";
	    retIP[5]="";
	    retIP[6]="";
	    retIP[7]="";
	    retIP[8]="";
	    retIP[9]="";
	    
	    //Break down the specified peerMAC
	    String peerMACParts[] = peerMAC.split("[:]",0);
	    if (peerMACParts.length != 6){
	    	Log.v("wfdsinkemu", "peerMAC split error len: "+peerMACParts.length);
	    	return null;
	    }
	    Log.v("wfdsinkemu", "peerMACParts: "+peerMACParts[0]+","+peerMACParts[1]+","+peerMACParts[2]+","+peerMACParts[3]+","+peerMACParts[4]+","+peerMACParts[5]);
	    
	    //Break down the own IP
	    String ownIPParts[] = ownIP.split("[.]",0);
	    if (ownIPParts.length != 4){
	    	Log.v("wfdsinkemu", "ownIPParts split error len: "+ownIPParts.length);
	    	return null;
	    }
	    Log.v("wfdsinkemu", "ownIPParts: "+ownIPParts[0]+","+ownIPParts[1]+","+ownIPParts[2]+","+ownIPParts[3]);
	    
	    
	    try{
	        br = new BufferedReader(new FileReader("/proc/net/arp"));

	        for (String line; (line = br.readLine()) != null; ) {
	        	Log.v("wfdsinkemu", line);
	        	
	        	// /proc/net/arp lists IP, HW type, flags, HW address, mask and device, so index 0
	        	// is the IP and index 3 is the MAC. The header row's first token, "IP", fails the
	        	// four-part check below.
	        	line_arr = line.split(" +");
	        	
	            if ((line_arr != null) && (line_arr.length >= 6)) {
	            	
	                String tmpIP = line_arr[0];
	                String tmpMAC = line_arr[3];
	                
	                //Break down IP
	                String tmpIPParts[] = tmpIP.split("[.]",0);
	                
	                //Break down MAC
	                String tmpMACParts[] = tmpMAC.split("[:]",0);
	                
	                int mac_match = 0;
	                if (tmpMACParts.length == 6) {
	                	for (int i=0; i<6; i++){
		                	// Parts are compared as exact strings, so the case of the hex digits
		                	// must agree.
		                	if (peerMACParts[i].equals(tmpMACParts[i])) mac_match++; 
	                	}
	                }
	                Log.v("wfdsinkemu", "mac_match: "+mac_match);
	                
	                if (tmpIPParts.length != 4) continue;
	                
	                
	                //Check if the ip belongs to WFD subnet
	                if (ownIPParts[0].equals(tmpIPParts[0])){
	                	if (ownIPParts[1].equals(tmpIPParts[1])){
	                		if (ownIPParts[2].equals(tmpIPParts[2])){
	                			if (mac_match > 4){
	                				return tmpIP;
	                			}
	                			
                        		retIP[retipcount] = tmpIP;
                        		retipcount++;
	                		}
	                	}
	                }
	            }
	        }
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    finally {
	        try
	        {
	            if (br != null) br.close();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	    }
	    
	    // Without a near-MAC match, the most recently read same-range entry is used.
	    if (retipcount == 0) return null;
	    
	    return retIP[retipcount-1];
	}

	public static String getLocalIPAddress() {
		  try {
		    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		      NetworkInterface intf = en.nextElement();
		      for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		        InetAddress inetAddress = enumIpAddr.nextElement();

		        // Returns the first IPv4 address on a matching interface and skips IPv6 addresses.
		        // Returns null if there is none or if enumeration throws.
		        if (intf.getName().matches(".*"+p2pInt+".*") && (inetAddress instanceof Inet4Address)){
		          return getDottedDecimalIP(inetAddress.getAddress());
		        }
		      }
		    }
		  } catch (SocketException ex) {
		    Log.e("AndroidNetworkAddressFactory", "getLocalIPAddress()", ex);
		  } catch (NullPointerException ex) {
		    Log.e("AndroidNetworkAddressFactory", "getLocalIPAddress()", ex);
		  }
		  
		  return null;
		}
	
	private static String getDottedDecimalIP(byte[] ipAddr) {
	    String ipAddrStr = "";
	    for (int i=0; i<ipAddr.length; i++) {
	      if (i > 0) {
	        ipAddrStr += ".";
	      }
	      // The & 0xFF turns the signed byte into the range 0–255, so byte -64 prints as 192.
	      ipAddrStr += ipAddr[i]&0xFF;
	    }
	    return ipAddrStr;
	}

}
