/*
 * Stand-in for the TalkingData app analytics SDK, which no registry here serves: each call only
 * logs what it would report, under the tag "TCAgent".
 */
package com.tendcloud.tenddata;

public class TDAccount {
    public enum AccountType {
        TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7
    }
}
