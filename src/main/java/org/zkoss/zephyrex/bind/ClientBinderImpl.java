package org.zkoss.zephyrex.bind;

import org.zkoss.bind.impl.BinderImpl;
import org.zkoss.bind.sys.SaveBinding;
import org.zkoss.zk.ui.Component;

/**
 * The default {@link ClientBinder}.
 */
public class ClientBinderImpl extends BinderImpl implements ClientBinder {

    public ClientBinderImpl(String queueName, String queueScope) {
        super(queueName, queueScope);
    }

    public boolean doValidate(Component comp, SaveBinding binding) {
        throw new UnsupportedOperationException("validation comes with the validation issue");
    }
}
