/*
 * Assembles a FragmentController with its model and message arguments, then hands the controller
 * its fragment arguments. Builder collects the three required pieces and refuses to build when any
 * is missing. It then constructs the launcher and runs applyArguments, which clears the model's
 * recorded changes and stores, via setArguments, the Bundle the controller derives from the target
 * and the model.
 */
package org.melvario.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;

import org.melvario.model.Message2;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Model;
import org.melvario.mvc.StatefulModel;

public class ControllerLauncher<M extends StatefulModel, C extends FragmentController<M, ?>> {
    
    @NonNull
    private final Object target;
    
    @NonNull
    private Message2 arguments;
    
    @NonNull
    private final C controller;
    
    @NonNull
    private final M model;

    public ControllerLauncher(@NonNull Object target, @NonNull Message2 arguments,
                              @NonNull C controller, @NonNull M model) {
        this.target = target;
        this.arguments = arguments;
        this.controller = controller;
        this.model = model;
    }

    private ControllerLauncher<M, C> applyArguments() {
        M model = getModel();
        C controller = getController();
        model.clearChanges();
        // Because changes are cleared just before this call, createModelArguments sees the model
        // with no pending changes. The target given to build is passed through here unchanged.
        Bundle args = controller.createModelArguments(target, model);
        controller.setArguments(args);
        return this;
    }

    @NonNull
    public Message2 getArguments() {
        return arguments;
    }

    @NonNull
    public C getController() {
        return controller;
    }

    @NonNull
    public M getModel() {
        return model;
    }

    public static class Builder<M extends StatefulModel, C extends FragmentController<M, ?>> {
        /**
         * Each arguments setter overwrites this field, so the last call among setArguments,
         * setArgumentsById, setArgumentsWithParams and setArgumentsByName decides the message.
         */
        private Message2 arguments;
        private C controller;
        private M model;

        public Builder setArguments(Message2 arguments) {
            this.arguments = arguments;
            return this;
        }

        public Builder setArgumentsById(int labelResId) {
            this.arguments = Message2.ofResId(labelResId);
            return this;
        }

        public Builder setArgumentsWithParams(int labelResId, @NonNull Object... args) {
            this.arguments = Message2.ofResIdWithArgs(labelResId, args);
            return this;
        }

        public Builder setArgumentsByName(@NonNull String argumentsName) {
            this.arguments = Message2.of(argumentsName);
            return this;
        }

        /**
         * The controller class needs an accessible no-argument constructor; any reflection failure
         * is rethrown as an Error rather than an exception.
         */
        public Builder setControllerClass(@NonNull Class<C> controllerClass) {
            try {
                this.controller = controllerClass.newInstance();
            } catch (Exception e) {
                throw new Error(e);
            }
            return this;
        }

        public Builder setController(@NonNull C controller) {
            this.controller = controller;
            return this;
        }

        public Builder setModel(@NonNull M model) {
            return setModelWithMode(model, Model.LoadState.NORMAL);
        }

        /**
         * The load state is written into the model right away, not at build time, so the model is
         * changed even if build later throws.
         */
        public Builder setModelWithMode(@NonNull M model, @NonNull Model.LoadState loadMode) {
            this.model = model;
            model.setStatus(loadMode);
            return this;
        }
        
        public ControllerLauncher<M, C> build(Object target) {
            if (arguments == null || controller == null || model == null) {
                throw new IllegalStateException("some constructor param is null");
            }
            return new ControllerLauncher<>(target, arguments, controller, model).applyArguments();
        }
    }
}
