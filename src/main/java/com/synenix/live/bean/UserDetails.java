package com.synenix.live.bean;

/**
 * Row of the privilege list. PrivilegeActivity keeps the list empty and PrivilegeAdapter shows
 * only its fixed row layout, so no field of this bean is read.
 */
public class UserDetails {
}
