package com.torretor.bmcore.manager;

/**
 * Marker interface for managers registered in {@link ManagerProxy}.
 */
public interface IManager {

}
