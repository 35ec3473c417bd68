package com.jaltatia.vsp.webconsole.action.snmp;

import com.jaltatia.vsp.webconsole.action.Domain;
import com.jaltatia.vsp.webconsole.action.Setter;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutor;
import com.jaltatia.vsp.webconsole.util.DomUCommandExecutorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This Configurator class is a uniquely
 * instanced singleton that has Loader, Add, Delete
 * and Edit command functions for the SNMPTrapReceivers present.<br>
 * In essence, it is the coder-level API for handling SNMPTrapReceiver
 * persistence.<br>
 * 
 */
public class SNMPTrapReceiverConfigurator extends Setter implements SNMPTrapConfiguratorIface
{
    /**
     * There is only one SNMPTrapReceiverConfigurator
     */
    private static SNMPTrapReceiverConfigurator configurator;
    
    /**
     * It is a cmd line file
     */
    public static String CONFIGURE_NMS = "/opt/spirit/scripts/configureNMS.sh";
    
    /**
     * cmd line to get the product id
     * */
    public static String GET_ProductID =  "/opt/spirit/scripts/configureProducts.sh";
    /**
     * cmd line to set the product Id
     * */
    public static String SET_ProductID =  "/opt/spirit/scripts/utils/setProductID.sh";
    
    /**
     * cmd line string to be passed for restarting spirit agent
     */
    public static String SMGRSPIRITAGENT_RESTART = "service SMGRSpiritAgent restart";
    
    /**
     * Product type to be edited
     */
    public static String PRODUCT_TYPE = "VSPU";
    
    /**
     *  A deferential getter to get a specific SNMPTrapReceiverConfigurator, all
     *  such objects are identical anyway. Property of object hierarchy.
     * 
     * @return The SNMPTrapReceiverConfigurator instance desired.
     */
    public static synchronized SNMPTrapReceiverConfigurator getInstance()
    {
        if (configurator == null)
            configurator = new SNMPTrapReceiverConfigurator();
        return configurator;
    }
    
    /**
     * Prevents cloning of the singleton.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    /**
     * The most recently loaded list of SNMPTrapReceivers.
     */
    private List <SNMPTrapReceiver> snmpTrapReceivers=new ArrayList<SNMPTrapReceiver>();


	/**
     * @return the snmpTrapReceivers
     */
    public List<SNMPTrapReceiver> getSnmpTrapReceivers()
    {
        return snmpTrapReceivers;
    }


    /**
     * @param snmpTrapReceivers the snmpTrapReceivers to set
     */
    public void setSnmpTrapReceivers(List<SNMPTrapReceiver> snmpTrapReceivers)
    {
        this.snmpTrapReceivers = snmpTrapReceivers;
    }


	/**
     * Obtain the list of SNMPTrapReceiver objects
     * from the configure NMS script.
     * 
     * @return The list of SNMPTrapReceivers.
     */
        @Override
        public List<SNMPTrapReceiver> loadSNMPTrapReceivers()
        { 
            CommandExecutorOutput readFile = loadAllNMS(); 
            if(readFile.getExitValue()==0)   // Successfully loaded from config file
            {                    
                snmpTrapReceivers = parseToListOfNMS(readFile.getOutput());
            } 
            else //error in loading -- send empty list
                snmpTrapReceivers = new ArrayList<SNMPTrapReceiver>();
            return snmpTrapReceivers;
        }
    

    /**
     * Add an SNMPTrapReceiver to the list / file.
     * 
     * @param snmpTrapReceiver The SNMPTrapReceiver to add.
     * @return true for success and false for failure.
     */
    @Override
    public boolean addSNMPTrapReceiver(SNMPTrapReceiver snmpTrapReceiver)
    {
        CommandExecutorOutput out = null;
        boolean success = false;
        String command= "";        
        try{
                DomUCommandExecutor e =getCommandExecutor();
                command = "sudo "+CONFIGURE_NMS+" " + snmpTrapReceiver.getAddress()+ " " + snmpTrapReceiver.getPort()
                        + " " + snmpTrapReceiver.getCommunity();
                out = e.runCommand(command);
                if(out.getExitValue()!=0)
                {
                    logger.error("-Error in adding NMS("+snmpTrapReceiver.getAddress()+
                            ","+snmpTrapReceiver.getPort()+","+snmpTrapReceiver.getCommunity()+")");
                    success = false;
                }else
                {
                    logger.info("NMS : ("+snmpTrapReceiver.getAddress()+","+snmpTrapReceiver.getPort()+","+snmpTrapReceiver.getCommunity()+")"+" is added successfully");
                    success = true;
                }
            }catch(Exception e)
            {
                logger.error("-Exception in adding NMS("+snmpTrapReceiver.getAddress()+
                        ","+snmpTrapReceiver.getPort()+","+snmpTrapReceiver.getCommunity()+")");
                success = false;
            }
        if (success) //Now restart the spirit agent.
        	if(!restartSMGRSpiritAgent()) {
        		success = false;
        	}       
        return success;        
    }
    
    /**
     * Method to set the Product ID
     * @param productID
     * @return true if success
     */
    @Override
    public boolean setProductID(String productID)
    {
        CommandExecutorOutput out = null;
        boolean success = false;
        String command= "";        
        try{
                DomUCommandExecutor e =getCommandExecutor();
                command = "sudo "+SET_ProductID+" " +PRODUCT_TYPE+ " " + productID;
                out = e.runCommand(command);
                if(out.getExitValue()!=0)
                {
                    logger.error("-Error in setting product " + productID);
                    success = false;
                }
                else
                {
                    logger.info("Product ID : " + productID + " set successfully");
                    success = true;
                }
            }catch(Exception e)
            {
                logger.error("-Exception in setting the product ID :" + productID);
                success = false;
            }
        if (success) //Now restart the spirit agent.
        	if(!restartSMGRSpiritAgent()) {
        		logger.error("- Error in restarting the SMGR spirit agent after changing product ID to :" + productID);
        	}       
        return success;
    }
    /**
     * method to get the product id from the device
     * @return String as product id 
     */
    @Override
    public String getProductID()
    {
        CommandExecutorOutput out = null;
        String productID = "";
        String command= "";        
        try{
                DomUCommandExecutor e =getCommandExecutor();
                command = "sudo "+ GET_ProductID+" "+"-l";
                out = e.runCommand(command);
                if(out.getExitValue()!=0)
                {
                    logger.error("-Error in getting product ");
                }
                else
                {                    
                    StringTokenizer tokenForProductID = new StringTokenizer(out.getOutput() , " "); 
                    productID =  tokenForProductID.nextToken();
                }
            }catch(Exception e)
            {
                logger.error("-Exception in getting the product ID ");                
            }
        return productID;
    }

    /**
     * Allows this return of a DomUCommandExecutorFactory which will then
     * garner a specified DomUCommandExecutor
     *
     * @return the DomUCommandExecutorFactory's default or test executor
     */
    private static DomUCommandExecutor getCommandExecutor()
    {
        return DomUCommandExecutorFactory.createDomUCommandExecutor();
    }
    
    /**
     * Delete an SNMPTrapReceiver from the list / file.
     * 
     * @param address The ip address of the SNMPTrapReceiver to remove.
     * @param port The ip port of the SNMPTrapReceiver to remove.
     * @param community The community of the SNMPTrapReceiver to remove.
     * 
     * @return true for success and false for failure.
     */
    @Override
    public boolean deleteSNMPTrapReceiver(String address, String port, String community)
    {
        CommandExecutorOutput out = null;
        boolean success = false;
        String command= "";        
        try{
                DomUCommandExecutor e =getCommandExecutor();
                command = "sudo "+CONFIGURE_NMS+" " +"-r"+" "+address+" "+port+" "+community;
                out = e.runCommand(command);
                if(out.getExitValue()!=0){
                    logger.error("-Error in removing NMS ("+address+","+port+","+community+")");
                    success = false; 
                }else{
                    logger.info("NMS  ("+address+","+port+","+community+")"+" is removed successfully");
                    success = true;
                }
            }catch(Exception e)
            {
                logger.error("-Exception in removing NMS ("+address+","+port+","+community+")");
                success = false;
            }
        if (success) //Now restart the spirit agent.
        	if(!restartSMGRSpiritAgent()) {
        		success = false;
        	}     
        return success;
  
    }
    
    /**
     * Method to restart the SMGR spirit agent 
     * 
     * @return true for success and false for failure.
     */
    public boolean restartSMGRSpiritAgent()
    {
        CommandExecutorOutput out = null;
        boolean success = false;
        String command= "";       
        try{
                DomUCommandExecutor e =getCommandExecutor();
                command = "sudo " + SMGRSPIRITAGENT_RESTART;
                out = e.runCommand(command);
                if(out.getExitValue()!=0){
                    logger.error("-Error in re-starting SMGR Spirit Agent");
                    success = false; 
                }else{
                    logger.info("SMGR Spirit Agent restarted successfully.");
                    success = true;
                }
            }catch(Exception e)
            {
                logger.error("-Exception in re-starting SMGR Spirit Agent");
                success = false;
            }
        return success;
    }
    
    /**
     * Adds the new data (address, port, community) of a modified
     * SNMPTrapReceiver.
     * 
     * @param snmpTrapReceiver the SNMPTrapReceiver holding the new data.
     * @return true for success and false for failure.
     */
    @Override
    public  boolean modifySNMPTrapReceiver(SNMPTrapReceiver snmpTrapReceiver)
    {
        CommandExecutorOutput out = null;
        boolean success = false;
        String command= "";
        try{
               DomUCommandExecutor e =getCommandExecutor();
               command = "sudo "+CONFIGURE_NMS+" " + snmpTrapReceiver.getAddress()+ " " + snmpTrapReceiver.getPort()
                       + " " + snmpTrapReceiver.getCommunity();
               out = e.runCommand(command);
               if(out.getExitValue()!=0)
               {
                   logger.error("-Error in adding NMS" + snmpTrapReceiver.getAddress());
                   success = false;
               }else
               {
                   logger.info("NMS : " + snmpTrapReceiver.getAddress() + " is added successfully");
                   success = true;
               }
           }catch(Exception e)
           {
               logger.error("-Exception in adding NMS" + snmpTrapReceiver.getAddress());
               success = false;
           }
       if (success) //Now restart the spirit agent.
       	  if(!restartSMGRSpiritAgent()) {
       		success = false;
       	}     
       return success;
    }
    
    /**
     * Method to parse the bundled string of trap configure NMS records to a
     * list of SNMPTrapReceiver objects
     * 
     * @param bundledTrapReceivers the bundled string of NMS records
     * @return The list of NMS records
     */
    public List<SNMPTrapReceiver> parseToListOfNMS(String bundledTrapReceivers)
    {
        List<SNMPTrapReceiver> recordedReceivers = new ArrayList<SNMPTrapReceiver>();
        StringTokenizer stok=new StringTokenizer(bundledTrapReceivers,"\n");
        String nmsIter="";
        String nms="";
            
        while(stok.hasMoreElements())
        {
            nmsIter=stok.nextElement().toString();             
            StringTokenizer stok2=new StringTokenizer(nmsIter," ");
            
            SNMPTrapReceiver sNMPTrapReceiver = new SNMPTrapReceiver();
                              
            sNMPTrapReceiver.setAddress(stok2.nextElement().toString());
            sNMPTrapReceiver.setPort(stok2.nextElement().toString());
            sNMPTrapReceiver.setCommunity(stok2.nextElement().toString());
            recordedReceivers.add(sNMPTrapReceiver);
        }
        return recordedReceivers;
    }
        
    /**
     * Method to get all the elements from the config NMS file 
     */
    public CommandExecutorOutput loadAllNMS()
    {
        String cmd="sudo " + CONFIGURE_NMS + " " + "-l"  ;        
        return executeCommand(cmd, Domain.CDOM);
    }
    
}
