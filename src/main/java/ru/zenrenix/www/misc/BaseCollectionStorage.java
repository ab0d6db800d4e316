/*
 * Abstract base for a user-editable, ordered list of collections, which its comments describe as
 * filters, orders or connections, checked against an array of parameters the client allows.
 * Subclasses supply persistence (load and save), the current index, visibility, defaults and
 * sending to the server. setAllowedArray is the entry point: it copies and sorts the allowed
 * parameters, loads the list, updates the listener and then runs checkExist. Index 0 counts as
 * "nothing selected" for isUse, and removal falls back to 0.
 */
package ru.zenrenix.www.misc;

import java.util.ArrayList;

import ru.zenrenix.www.interfaces.ICollectionAction;
import ru.zenrenix.www.interfaces.UpdateCollectionListener;
import ru.zenrenix.www.utils.Logger;

public abstract class BaseCollectionStorage<E> implements ICollectionAction {
	public ArrayList<E> getCollections() {
		return collections;
	}
	public E getCurrentCollection(){
		// Returns null when the current index is outside the list, for example -1 or an index past
		// the end.
		return (getCurrentIndex() >= 0 && getCurrentIndex() < collections.size()) ? collections.get(getCurrentIndex()) : null;
	}
	/** доступные параметры заказов/фильтров/соединений. определяются клиентом*/
	protected BaseParam[] allowedArray = null;
	public BaseParam[] getAllowedArray(){return allowedArray;}

	/** список фильров/заказов/соединений*/
	protected ArrayList<E> collections = createDefault(null);
	/** установка для передачи события через Listener при изменении фильра*/
	protected UpdateCollectionListener updateListener;
	protected abstract boolean isVisibleCollection();
	protected abstract boolean isUseDefault();
	protected abstract int getCurrentIndex();
	protected abstract void setCurrentIndex(int currentIndex);
	protected abstract void load();
	protected abstract void save();
	protected abstract void sortAllowed();
	protected abstract void checkExist();
	protected abstract ArrayList<E> createDefault(ArrayList<E> defaultCollections);
	/** передать текущий фильтр/заказ/соединение на сервер */
	protected abstract void sendCurrentCollection();

	/**
	 * The new listener gets the current visibility and use state at once, so it starts in sync.
	 */
	public void setUpdateListener(UpdateCollectionListener l) {
		this.updateListener = l;
		if (updateListener != null) {
			updateListener.changeVisible(isVisibleCollection());
			updateListener.changeUse(isUse(), isUseDefault());
		}
	}

	public void setAllowedArray(BaseParam[] params) {
		// Any failure here, such as null params or an exception in a subclass hook, is only
		// logged, and the remaining steps are skipped.
		try {
			allowedArray = new BaseParam[params.length];
			System.arraycopy(params, 0, allowedArray, 0, params.length);
			sortAllowed();
			load();
			if (updateListener != null) {
				updateListener.changeVisible(isVisibleCollection());
				updateListener.changeUse(isUse(), isUseDefault());
			}
			checkExist();
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	/** возвращается клиентский фильтр/заказ/соединение*/
	protected BaseParam getAllowedParamByType(int typeParam){
		BaseParam param = null;
		// A hidden collection gives null without reading allowedArray; otherwise the first
		// parameter with a matching type wins.
		if (isVisibleCollection()) {
			for (BaseParam item : allowedArray) {
				if (item.type == typeParam) {
					param = item;
					break;
				}
			}
		}
		return param;
	}
	public boolean isUse() {
		// Index 0 does not count as in use, so only a selection from 1 up to size minus 1 is true.
		return (getCurrentIndex() > 0 && collections != null && getCurrentIndex() < collections.size());
	}
	public void saveCollection(int index, E collection){
		Logger.info("saveCollection " + index + " " + collection.toString());
		// -1 appends a new entry, and any other out-of-range index is ignored without saving.
		if (index >= 0 && index < collections.size()){
			collections.set(index, collection);
			save();
		} else if (index == -1) {
			collections.add(collection);
			save();
		}
	}
	/**
	 * Current selection is reset before removal so it never points at the removed entry, and moves
	 * back with the entries after a removed one. A reset selection goes to the server.
	 */
	public void removeCollection(int index){
		// With the current index at 3, removing index 1 moves it to 2, while removing index 3
		// resets it to 0 and sends the update.
		boolean current = index == getCurrentIndex();
		if (current) setCurrentIndex(0);
		else if (index < getCurrentIndex()) setCurrentIndex(getCurrentIndex() - 1);
		collections.remove(index);
		save();
		if (current) sendCurrentCollection();
	}

	/** создать дефолтные заказы/соединения/фильтры*/
	public void createDefault(){
		// Passes the existing list so the subclass can build its defaults on it.
		collections = createDefault(collections);
	}
}
