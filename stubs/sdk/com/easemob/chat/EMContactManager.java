package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

/**
 * Stand-in for the IM SDK's contact manager: the signed-in account's blacklist, kept on the
 * device; messages from a listed user are dropped when they arrive.
 */
public class EMContactManager {
	private static final EMContactManager instance = new EMContactManager();

	public static EMContactManager getInstance() {
		return instance;
	}

	/** Lists the user; the second argument (both ways) is accepted and not used. */
	public void addUserToBlackList(String user, boolean both) throws EaseMobException {
		if (EMChatManager.getInstance().getCurrentUser() == null) {
			throw new EaseMobException("not signed in");
		}
		EMChatDB.getInstance().addToBlackList(user);
	}

	/** Takes the user off the list again. */
	public void deleteUserFromBlackList(String user) throws EaseMobException {
		if (EMChatManager.getInstance().getCurrentUser() == null) {
			throw new EaseMobException("not signed in");
		}
		EMChatDB.getInstance().removeFromBlackList(user);
	}
}
