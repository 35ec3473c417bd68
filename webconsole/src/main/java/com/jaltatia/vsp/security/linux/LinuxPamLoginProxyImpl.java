package com.jaltatia.vsp.security.linux;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.vsp.common.tasks.AsgUserRetriever;
import com.jaltatia.vsp.security.identity.PamIdentity;
import com.jaltatia.vsp.security.linux.LinuxPam.AsgTokens;
import com.jaltatia.vsp.webconsole.logging.LoggerHelper;
import com.jaltatia.vsp.webconsole.util.CommandExecutor;
import com.jaltatia.vsp.webconsole.util.CommandExecutorOutput;
import com.jaltatia.vsp.webconsole.util.unixdomainsocket.SocketUtil;
import com.jaltatia.vsp.webconsole.util.unixdomainsocket.SocketUtilFactory;

import java.io.IOException;
import java.util.ArrayList;

import javax.faces.context.FacesContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/*
 *	This class
 *		1. Checks whether the user is an ASG user, which decides between challenge and password authentication.
 *		2. Starts login_proxy through the shell and reads the authentication info (challenge text and
 *			product id) from a unix domain socket named after the HTTP session.
 *		3. Sends the user's response over the same socket and checks for the auth-success token.
 */
public class LinuxPamLoginProxyImpl implements LinuxPamLoginProxy {
    private static final Logger logger = LoggerHelper.getLogger(LinuxPamLoginProxyImpl.class);
	public static String DEFAULT_SERVICE_NAME = "passwd";
    /**
     * Socket files live here, one per HTTP session id.
     */
    private static String socketPath = "/tmp/asg/";
    /**
     * Replaced by the constructor argument when one is given; it carries challenge, product id and
     * auth flags between calls.
     */
    private PamIdentity identity = new PamIdentity();
	private AsgUserRetriever asgUserRetriever;

	/**
	 * When set, it becomes the whole shell command in place of login_proxy, so user, host and
	 * socket are not passed.
	 */
	public static String overrideCmd = null;
	
	
    /**
     * @param asgUserRetriever
     * @param identity if null, then a new identity will be created and statefully associated with this class.
     */
    public LinuxPamLoginProxyImpl(AsgUserRetriever asgUserRetriever, PamIdentity identity) {
        this.asgUserRetriever = asgUserRetriever;
        if (identity != null) {
            this.identity = identity;
        }
    }
 
	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.security.linux.LinuxPamLoginProxy#isAsgUser(java.lang.String)
	 */
    @Override
	public boolean isAsgUser(String username) throws IOException {
		return asgUserRetriever.isAsgUser( username );
	}

	/**
	 * @return the challenge
	 */
	@Override
	public String getChallenge() {
		return identity.getChallenge();
	}

	/**
	 * @param challenge the challenge to set
	 */
	public void setChallenge(String challenge) {
		identity.setChallenge( challenge );
	}
	/**
	 * @return the productId
	 */
	@Override
	public String getProductId() {
		return identity.getProductId();
	}

	/**
	 * @param productId the productId to set
	 */
	public void setProductId(String productId) {
		identity.setProductId( productId );
	}

    /* (non-Javadoc)
     * @see com.jaltatia.vsp.security.linux.LinuxPamLoginProxy#startAuthentication(java.lang.String)
     */
    @Override
    public void startAuthentication(String userName) throws LoginException {
        try {
            ArrayList<String> authInfo = getAuthInfo(userName);
                
            // The first line read decides the mode: containing passwd means password auth;
            // otherwise the second and third lines are the challenge and product id.
            int indexOfAsgPasswdToken = authInfo.get( 0 ).indexOf( AsgTokens.passwd.toString() );    
           
            if( indexOfAsgPasswdToken >= 0 ){ //NOT ASG, PASSWORD AUTH
                setChallengeAuth( false );
                logger.info( "NOT ASG: Text received: \"" + authInfo.get( 0 ) + "\" IndexOf(passwd): " + indexOfAsgPasswdToken );    
            } else { //ASG, CHALLENGE
                setChallengeAuth( true );
                setChallenge( authInfo.get( 1 ) );
                setProductId( authInfo.get( 2 ) );
                logger.info( "ASG: Text received: \"" + authInfo.get( 1 ) + "\" IndexOf(passwd): " + authInfo.get( 1 ).indexOf( AsgTokens.passwd.toString() ) );    
            }
        } catch (Exception e) {
            // Any failure, including too few lines read, is rethrown as LoginException carrying
            // only the message.
            throw new LoginException( e.getMessage());
        }
    }
 

	/**
	 * @return the authStarted
	 */
	public boolean isAuthStarted() {
		return identity.isAuthStarted();
	}

	/**
	 * @param authStarted the authStarted to set
	 */
	protected void setAuthStarted(boolean authStarted) {
		identity.setAuthStarted( authStarted );
	}


	/**
	 * @return the challengeAuth
	 */
	public boolean isChallengeAuth() {
		return identity.isChallengeAuth();
	}

	/**
	 * Password auth is just the absence of challenge auth; there is no separate flag.
	 */
	public boolean isPasswordAuth() {
		return !isChallengeAuth();
	}


	/**
	 * @param challengeAuth the challengeAuth to set
	 */
	public void setChallengeAuth(boolean challengeAuth) {
		identity.setChallengeAuth( challengeAuth );
	}


	private ArrayList<String> getAuthInfo(String username) throws Exception
	{
		ArrayList<String> authInfo = new ArrayList<String>();

		String socketName = getSocketName();
		// Each value sits in single quotes after quoteForShell, e.g. O'Neil becomes 'O'\''Neil',
		// which the shell reads back as O'Neil.
		String command = "login_proxy -l '" + quoteForShell(username) + "' -h '" + quoteForShell(getRemoteHost()) + "' -s '" + quoteForShell(socketName) + "'";
		if(overrideCmd!=null){
			command = overrideCmd;
		}
		
		logger.info( "socketName: -" + socketName);
		logger.info( "command: -" + command);

		// Run through sh so that the quoting above is interpreted by the shell.
		String[] cmds = new String[] { "/bin/sh", "-c", command };
		
		try 
		{
			logger.info( "about to execute command");
			CommandExecutor exec = new CommandExecutor();
			CommandExecutorOutput output = exec.execute( cmds );
			logger.info( "output.getExitValue(): " + output.getExitValue() );
			logger.info( "output.getError(): " + output.getError() );
			logger.info( "output.getOutput(): " + output.getOutput() );		
			// A non-zero exit stops here, before the socket is opened.
			if( output.getExitValue() != 0 )
			{
				throw new Exception( output.getError() + ":" + output.getOutput() );
			}
		} 
		catch( Exception e )
		{
			throw new Exception( "Error starting login_proxy: " + e.getMessage() );
		}

		SocketUtil s = null;
		try
		{
			s = SocketUtilFactory.getSocketUtil();
			s.connect( socketName );
			String readText = s.read();
			int i=0;
			// Reads until a null or empty reply, capped at 100 reads so a peer that keeps sending
			// cannot hold the request forever.
			while( readText != null && readText.length() > 0 && i<100 /*anti infinite loop safety*/ )
			{
				logger.info( (authInfo.size() + 1) + "- The text I read was: -" + readText + "- length(): " + readText.length() );	
				authInfo.add( readText );
				readText = s.read();
				i++;
			}
		}
		catch( Exception e )
		{
			throw new Exception( "Error reading from socket: " + e.getMessage() );
		}
		finally
		{
			// Closed after reading; authenticate later opens a new connection to the same socket
			// name.
			if( s != null ) s.close();
		}
		return authInfo;
	}

	// escapes single quotes so the value stays inside a single-quoted shell argument
	private static String quoteForShell(String value) {
		// String.valueOf turns null into the text null rather than throwing.
		return String.valueOf(value).replace("'", "'\\''");
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.security.linux.LinuxPamLoginProxy#getSocketName()
	 */
	@Override
	public String getSocketName() {
		// getSession(true) creates a session if none exists; the same session must serve
		// startAuthentication and authenticate so both reach one socket, e.g. id ABC123 gives
		// /tmp/asg/ABC123.
		HttpSession session = (HttpSession) FacesContext.getCurrentInstance().getExternalContext().getSession(true);
		return socketPath + session.getId();
	}

	/* (non-Javadoc)
	 * @see com.jaltatia.vsp.security.linux.LinuxPamLoginProxy#getRemoteHost()
	 */
	@Override
	public String getRemoteHost() {
		HttpServletRequest req = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        return req.getRemoteHost();
	}

	
	
	public AsgUserRetriever getAsgUserRetriever() {
        return asgUserRetriever;
    }

    public void setAsgUserRetriever(AsgUserRetriever asgUserRetriever) {
        this.asgUserRetriever = asgUserRetriever;
    }

    /*
     * (non-Javadoc)
     * @see com.jaltatia.vsp.security.linux.LinuxPamLoginProxy#authenticate(java.lang.String, java.lang.String)
     * 
     * returns true if you are the succcessful user.
     */
	@Override
	public boolean authenticate(String userName, String asgResponse)
			throws LoginException {
		// Sends the response on the session socket and returns true only if the single reply read
		// contains auth-success; a null reply or any I/O error becomes LoginException.
		SocketUtil s = null;
		boolean result = false;
		try
		{
			s = SocketUtilFactory.getSocketUtil();
			String socketname = getSocketName();
			logger.info("open socket: " + socketname);
			s.connect( socketname );
			s.write( asgResponse);
			logger.info("Sending response");
			String readText = s.read();
			logger.info("validate: The text I read was: -" + readText + "-");						
			// A substring match: any reply containing auth-success counts as success.
			if( readText.indexOf( AsgTokens.AuthSuccess.toString() ) >= 0 )
			{
				result = true;
			}

		}
		catch( Exception e )
		{
			logger.error(e.getMessage());
			throw new LoginException(e.getMessage());
		}
		finally
		{
			if( s != null ) {
				try {
					s.close();
				} catch(Exception e) {
					// Close failures are only logged, so they cannot replace the result or the
					// exception already thrown.
					logger.error( "Unable to close socket", e);
				}
			}
		}
		return result;
	}
}
