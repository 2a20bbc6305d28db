package cn.pelredex.nrl;

/** Activity 动作固定回调代替 lambda：RadioLink 连接/断开、NRL 重连。 */
public final class ActivityActionTask implements Runnable {
    public final int action;
    public final RadioActions owner;
    public ActivityActionTask(RadioActions actions, int action) {
        this.action = action;
        this.owner = actions;
    }
    @Override public final void run() {
        // 0 connects and 1 disconnects the radio link. 2 asks the NRL server for the room list again
        // and rejoins the configured talkgroup. Any other value only asks for the list. Each branch
        // does nothing when its target is null.
        switch (action) {
            case 0: {
                MainActivity main = owner.activity;
                if (MainActivity.getRadioLink(main) != null) MainActivity.getRadioLink(main).connect();
                break;
            }
            case 1: {
                MainActivity main = owner.activity;
                if (MainActivity.getRadioLink(main) != null) MainActivity.getRadioLink(main).disconnect();
                break;
            }
            case 2: {
                MainActivity main = owner.activity;
                if (MainActivity.isNrlActive(main) && MainActivity.getNrlClient(main) != null) {
                    MainActivity.getNrlClient(main).requestChannelList();
                    // The group is read from settings at run time, so a change made after this
                    // task was created is picked up.
                    MainActivity.getNrlClient(main).setTalkgroup(MainActivity.getSettings(main).getNrlGroup());
                }
                break;
            }
            default: {
                MainActivity main = owner.activity;
                if (MainActivity.isNrlActive(main) && MainActivity.getNrlClient(main) != null) MainActivity.getNrlClient(main).requestChannelList();
                break;
            }
        }
    }
}
