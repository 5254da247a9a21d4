/*
 * Keeps destination records in a JDBC table and rebuilds them at startup. recover reads every
 * stored row and reconciles it with the configured destinations. Each row is then either restored
 * or set aside as invalid, and resolveInternal later deletes the invalid ones. insert, invalidate
 * and increaseLeastValidID each run one command synchronously, and the store's exception handling
 * takes over if it fails. delete only queues its command on the store manager's delete queue. All
 * four mutators are synchronized and check for the STARTED state first.
 */
package jeus.jms.server.store.jdbc;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.BaseLifeCycle;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.destination.JeusDestination;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.manager.DestinationFactory;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.store.DestinationStore;
import jeus.jms.server.store.JMSStoreException;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.jdbc.command.CreateDestinationTableCommand;
import jeus.jms.server.store.jdbc.command.CreateTableCommand;
import jeus.jms.server.store.jdbc.command.DeleteDestinationCommand;
import jeus.jms.server.store.jdbc.command.IncreaseDestinationLeastValidIDCommand;
import jeus.jms.server.store.jdbc.command.InsertDestinationCommand;
import jeus.jms.server.store.jdbc.command.InvalidateDestinationCommand;
import jeus.jms.server.store.jdbc.command.RecoverDestinationsCommand;
import jeus.jms.server.store.jdbc.command.UpdateDestinationCommand;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.DestinationType;

public class JdbcDestinationStore extends JdbcPersistenceStore implements DestinationStore {
    
    final private static JeusLogger logger = LogUtils.getLogger(JdbcDestinationStore.class);
    /**
     * Filled during recover, read by isInvalid, and emptied by resolveInternal. The list itself is
     * not thread-safe.
     */
    private final List<DestinationIdentity> invalidDestinations = new ArrayList<>();
    
    public JdbcDestinationStore(PersistenceStoreManager storeManager, String tableName) {
        super(storeManager, null, tableName);
    }

    @Override
    public void recover() throws Throwable {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS5._7431_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._7431_LEVEL, JeusMessage_JMS5._7431, tableName);
        
        RecoverDestinationsCommand command = new RecoverDestinationsCommand(
                this, storeManager.getLocalBrokerName());
        
        // Updates for recovered destinations are gathered and run as one batch after every row is
        // processed; one that the full batch refuses runs on its own at once.
        BatchUpdateCommand<UpdateDestinationCommand, JdbcDestinationStore> commandsToUpdate = new BatchUpdateCommand<>(
            "BATCH_UPDATE_DESTINATIONS", this);
      
        // executeAndWait rethrows a failure of the recovery query, so recover stops before any row
        // is processed.
        for (JeusDestination destination : command.executeAndWait()) {
            recovered(destination, commandsToUpdate);
        }
        
        // Runs even if nothing was added. An empty batch has no query, so it completes with a null
        // result without opening a connection.
        commandsToUpdate.executeAndWait();
    }
    
    private void recovered(JeusDestination destination, BatchUpdateCommand<UpdateDestinationCommand,
    JdbcDestinationStore> commandsToUpdate) throws JMSException {
        long id =  destination.getId();
        
        if(LogUtils.isLoggable(logger, JeusMessage_JMS5._7433_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._7433_LEVEL, JeusMessage_JMS5._7433, destination);
        
        recovered(id);
        
        String name = destination.getLocalName();
        try {
            // Dead letter queues skip the configuration check and keep the validity they were
            // stored with.
            if(destination.isDeadLetterQueue() == false) {
                DestinationType descriptor = JMSConfig.findDestinationType(name);
                // A configured destination is rebuilt from its descriptor but keeps its stored ID
                // and least valid ID. It is marked static, valid and recovered, and its row is
                // rewritten to match.
                if(descriptor != null) {
                    JeusDestination newDestination = DestinationFactory.createDestination(descriptor);
                    // A stored destination whose type differs from the configured one stops
                    // recovery of every remaining destination.
                    if(newDestination.getType() != destination.getType())
                        throw new JMSStoreException("destination type mismatch. ");
                    newDestination.setId(destination.getId());
                    newDestination.setLeastValidID(destination.getLeastValidID());
                    newDestination.setRecovered(true);
                    newDestination.setDynamic(false);
                    newDestination.setValid(true);
                    destination = newDestination;
                    UpdateDestinationCommand updateCommand = new UpdateDestinationCommand(this, destination);
                    // The batch refuses a command once it holds MAX_BATCH_UPDATE_SIZE entries.
                    // That update then runs on its own straight away, and a failure is handed to
                    // the store's exception handling.
                    if(!commandsToUpdate.addCommand(updateCommand))
                        updateCommand.executeAndWaitIfErrorSuspend();
                } else if(destination.isDynamic() == false){
                    if(LogUtils.isLoggable(logger, JeusMessage_JMS5._7434_LEVEL))
                        LogUtils.log(logger, JeusMessage_JMS5._7434_LEVEL, JeusMessage_JMS5._7434, name);
                    destination.setValid(false);
                }
            }
    
            if(destination.isValid()) { 
                // Valid destinations are only restored into a destination manager when this store
                // is local.
                if(isLocal())
                    DestinationUtil.restoreDestinationManager(destination);
            } else {
                if(LogUtils.isLoggable(logger, JeusMessage_JMS5._7435_LEVEL))
                    LogUtils.log(logger, JeusMessage_JMS5._7435_LEVEL, JeusMessage_JMS5._7435, name);
                // The invalid row is kept until resolveInternal deletes it, and meanwhile
                // isInvalid reports it.
                invalidDestinations.add(destination);
            }
        } catch(JMSException e) {
            if(LogUtils.isLoggable(logger, JeusMessage_JMS5._7436_LEVEL))
                LogUtils.log(logger, JeusMessage_JMS5._7436_LEVEL, JeusMessage_JMS5._7436 , destination, e);
            throw e;
        }
    }
    
     @Override
     protected void resolveInternal() throws Throwable {
        if(LogUtils.isLoggable(logger, JeusMessage_JMS5._7432_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._7432_LEVEL, JeusMessage_JMS5._7432, tableName);

        // Each delete only queues a command and checks for the STARTED state, so this must run
        // after the store has started, and rows may still exist when the loop ends.
        for (DestinationIdentity destination : invalidDestinations)
            delete((JeusDestination) destination);
        invalidDestinations.clear();
    }

    @Override
    public boolean isInvalid(DestinationIdentity destination) {
        // Matching uses the identity's equals, so it depends on how DestinationIdentity defines
        // equality.
        return invalidDestinations.contains(destination);
    }

    @Override
    public synchronized void insert(JeusDestination destination) {
        checkState(BaseLifeCycle.State.STARTED);
        if(LogUtils.isLoggable(logger, JeusMessage_JMS5._7438_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._7438_LEVEL, JeusMessage_JMS5._7438, destination);
        
        InsertDestinationCommand command = new InsertDestinationCommand(this, destination);
        command.executeAndWaitIfErrorSuspend();
    }

    @Override
    public synchronized void invalidate(JeusDestination destination) {
        checkState(BaseLifeCycle.State.STARTED);
        
        if(LogUtils.isLoggable(logger, JeusMessage_JMS5._7441_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._7441_LEVEL, JeusMessage_JMS5._7441, destination);
        
        InvalidateDestinationCommand command = new InvalidateDestinationCommand(this, destination);
        command.executeAndWaitIfErrorSuspend();
    }

    @Override
    public synchronized void increaseLeastValidID(JeusDestination destination) {
        checkState(BaseLifeCycle.State.STARTED);
        if(LogUtils.isLoggable(logger, JeusMessage_JMS5._7442_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._7442_LEVEL, JeusMessage_JMS5._7442, destination);
        
        IncreaseDestinationLeastValidIDCommand command = new IncreaseDestinationLeastValidIDCommand(this,
                destination);
        command.executeAndWaitIfErrorSuspend();
    }

    @Override
    public synchronized void delete(JeusDestination destination) {
        checkState(BaseLifeCycle.State.STARTED);

        if(LogUtils.isLoggable(logger, JeusMessage_JMS5._7439_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._7439_LEVEL, JeusMessage_JMS5._7439, destination);
        
        DeleteDestinationCommand command = new DeleteDestinationCommand(this, destination);
        // Asynchronous: the method returns once the command is queued, and the row may not be
        // removed yet.
        storeManager.getDeleteQueue().startExecution(command);
    }

    @Override
    protected CreateTableCommand getCreateTableCommand() {
        // Supplies the destination table's create statement for the base store's table setup.
        return new CreateDestinationTableCommand(this);
    }
}
