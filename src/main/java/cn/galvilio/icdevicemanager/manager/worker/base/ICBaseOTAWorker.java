package cn.galvilio.icdevicemanager.manager.worker.base;

/**
 * Base of the upgrade workers: the update file, and self, the name the workers give themselves.
 */
public abstract class ICBaseOTAWorker extends ICBaseWorker {
    protected final ICBaseOTAWorker self = this;
    public String otaFilePath;
}
