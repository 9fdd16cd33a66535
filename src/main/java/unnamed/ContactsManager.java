/*
 * Gives scripts read-only access to the device contact list through three commands: init opens the
 * list and builds an optional filter, retrievenext pulls contacts in batches, and selectcontact
 * asks the platform's content handler registry to pick one. The open ContactList and the
 * Enumeration "items" are shared between init and retrievenext, so init must run first. Successive
 * retrievenext calls continue from where the previous one stopped, and each batch is returned as a
 * script array of property bags.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.ResponseListener;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;

public final class ContactsManager implements CommandHandler
{
	/**
	 * Prefix to match against contactField; null means no filtering, both in the native query and
	 * in readContacts.
	 */
	private String contactFilter = null;
	private String contactField = null;
	/**
	 * Cursor over the contacts selected by the last init; stays null until init succeeds or when
	 * init names an unknown field.
	 */
	private Enumeration items = null;
	private ContactList contactList;	
	
	/**
	 * Methods it does not recognise set mc.result to null; init and selectcontact return without
	 * setting a result.
	 */
	public final void dispatch(ModuleCommand mc, AppController app)
	{
		if("init".equals(mc.method))
		{
			// init takes zero to two arguments: the filter text, then the field name it applies
			// to.
			ScriptEngine.checkArgs(mc.args, 0, 2, mc);
			contactFilter = null;
			// Reset on every init so a call with fewer arguments doesn't inherit the previous
			// filter or field.
			contactField = "familyname"; //default contact field
			
			if(mc.args.length>0)
				contactFilter = mc.args[0].toString();
			if(mc.args.length>1)
				contactField = mc.args[1].toString();
			try
			{
				openContactList();
			}
			catch(PIMException e)
			{
				// PIM failures, such as the list being unavailable or access refused, surface to
				// the script as a ScriptException with severity 3.
				throw new ScriptException( new ErrorInfo("contactsmanager." + mc.method + " method could not be executed. Error: " + e.getMessage(), "", 3) );
			}
			return;
		}
		else if("retrievenext".equals(mc.method))
		{
			ScriptEngine.checkArgs(mc.args, 1, 1, mc);
			// maxCount comes from the script; zero or a negative value yields an empty array
			// without advancing the cursor.
			mc.result = readContacts(mc.args[0].toInt());
		}
		else if("selectcontact".equals(mc.method))
		{
			ScriptEngine.checkArgs(mc.args, 1, 1, mc);
			if(mc.args.length>0)
			{
				final String callbackName = mc.args[0].toString();
				final AppController controller = app;
				// Requests a "select" action on the "searchoptions:" URL with a response listener,
				// so invokeIntent marks the invocation as needing a response. The script callback
				// then receives the chosen entry's URI, or undefined on cancel, error or any
				// answer other than accept_event.
				AppLoader.invokeIntent(
					null, "select", "searchoptions:", null, app,
					new ResponseListener()
					{
						private String callback = callbackName;
						private AppController app = controller;
						
						public void invocationResponseNotify(Registry reg) {
							// Passing false fetches the response without blocking the notify
							// thread.
							Invocation invoc = reg.getResponse(false); //Get the invocation, don't wait
							int status = invoc.getStatus();        //Get the invocation status

							if (status == Invocation.OK) { 
								String[] args = invoc.getArgs(); 

								//Only the 'accept_event' argument is handled
								if ("accept_event".equals(args[0])) 
								{ 
									// The second response argument carries the selected entry's
									// URI.
									String uri = args[1]; //Hand over the returned entry.
									deliver( new Value(uri) );
								} 
								else 
								{ 
									deliver( Value.UNDEFINED );
								} 
							} 
							else if (status == Invocation.CANCELLED || status == Invocation.ERROR) 
							{
								deliver(Value.UNDEFINED); //Either cancelled or failed
							}
						}
						
						private void deliver(Value result)
						{
							// The callback runs only if the script actually defines a function
							// with that name, so a missing handler is silently ignored.
							if(callback!=null && app.scriptEngine.hasFunction(callback))
							{
								Value[] args = new Value[1];
								args[0] = result;
								app.scriptEngine.callFunction(callback, args);
							}	
						}
					}
				);
			}
			return;
		}
		else
			mc.result = null;
	}
	
	// --- Contact handling ---

	private void openContactList() throws PIMException
	{
		// Closes any list from a previous init so repeated init calls don't leave lists open.
		destroy(); //close the list an earlier init opened
		contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		// Empty template contact; the chosen field is filled with the filter text and passed to
		// items(contact) for a native match.
		Contact contact = contactList.createContact();
		
		// The NAME array must be as long as the list reports, with one slot per name part; only
		// the slot for the chosen part is set and the rest stay null.
		String[] names = new String[ contactList.stringArraySize(Contact.NAME) ];
		
		items = null;			
		
		// Without a filter every contact is enumerated and contactField is never consulted.
		if(contactFilter==null)
		{
			items = contactList.items();
			return;
		}
		// The script field names map onto PIM fields and attributes. For example, "title" maps to
		// the NAME_PREFIX part and "faxphone" to TEL with ATTR_FAX. If the device doesn't support
		// the field, the template stays empty.
		if( contactField.equals("additionalname") )
		{
			if( contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_OTHER) )
			{
				names[Contact.NAME_OTHER] = contactFilter;
				contact.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, names);
			}
		}
		else if( contactField.equals("familyname") )
		{
			if( contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY) )
			{
				names[Contact.NAME_FAMILY] = contactFilter;
				contact.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, names);
			}
		}
		else if( contactField.equals("faxphone") )
		{
			if( contactList.isSupportedField(Contact.TEL) )
				contact.addString(Contact.TEL, Contact.ATTR_FAX, contactFilter);
		}
		else if( contactField.equals("homeemail") )
		{
			if( contactList.isSupportedField(Contact.EMAIL) )
				contact.addString(Contact.EMAIL, Contact.ATTR_HOME, contactFilter);
		}
		else if( contactField.equals("homephone") )
		{
			if( contactList.isSupportedField(Contact.TEL) )
				contact.addString(Contact.TEL, Contact.ATTR_HOME, contactFilter);
		}
		else if( contactField.equals("mobilephone") )
		{
			if( contactList.isSupportedField(Contact.TEL) )
				contact.addString(Contact.TEL, Contact.ATTR_MOBILE, contactFilter);
		}
		else if( contactField.equals("name") )
		{
			if( contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN) )
			{
				names[Contact.NAME_GIVEN] = contactFilter;
				contact.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, names);
			}
		}							
		else if( contactField.equals("organization") )
		{
			if( contactList.isSupportedField(Contact.ORG) )
				contact.addString(Contact.ORG, PIMItem.ATTR_NONE, contactFilter);
		}
		else if( contactField.equals("otheremail") )
		{
			if( contactList.isSupportedField(Contact.EMAIL) )
				contact.addString(Contact.EMAIL, Contact.ATTR_OTHER, contactFilter);
		}
		else if( contactField.equals("otherphone") )
		{
			if( contactList.isSupportedField(Contact.TEL) )
				contact.addString(Contact.TEL, Contact.ATTR_OTHER, contactFilter);
		}
		else if( contactField.equals("suffixname") )
		{
			if( contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_SUFFIX) )
			{
				names[Contact.NAME_SUFFIX] = contactFilter;
				contact.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, names);
			}
		}
		else if( contactField.equals("title") )
		{
			if( contactList.isSupportedArrayElement(Contact.NAME,  Contact.NAME_PREFIX) )
			{
				names[Contact.NAME_PREFIX] = contactFilter;
				contact.addStringArray(Contact.NAME, PIMItem.ATTR_NONE, names);
			}
		}
		else if( contactField.equals("workemail") )
		{
			if( contactList.isSupportedField(Contact.EMAIL) )
				contact.addString(Contact.EMAIL, Contact.ATTR_WORK, contactFilter);
		}
		else if( contactField.equals("workphone") )
		{
			if( contactList.isSupportedField(Contact.TEL) )
				contact.addString(Contact.TEL, Contact.ATTR_WORK, contactFilter);
		}
		else
			return;

		// An unknown field name returns earlier and leaves items null, so every later retrievenext
		// yields an empty array.
		items = contactList.items(contact);
	}
	
	/**
	 * Reads at most maxCount matches from the shared cursor. Example: with 5 matching contacts,
	 * retrievenext(2) returns 2 at indexes 0 and 1, the next call returns the following 2, and the
	 * call after that returns the last one, again starting at index 0.
	 */
	private Value readContacts(int maxCount)
	{
		Value contactsArray = Value.newArray(0);
		
		// iterate through the contacts and retrieve them
		int total = 0;
		int count;
		Contact c = null; 
		Value contact = null;
		PropertyBag fields = null;
		String value;
		String[] names = null;
		String fField = null;
		Value fValue = null;
		
		// check if the contacts enumeration has been initted
		if(items==null)
			return contactsArray;
			
		// run for the number of desired contacts or the number of total contacts
		while(items.hasMoreElements() && total<maxCount)
		{
			// store the current contact's data for retrieval
			c = (Contact) items.nextElement();
			// A fresh bag per contact, so fields never carry over from the previous contact.
			fields = new PropertyBag();
					
			// store the name fields
			if(c.countValues(Contact.NAME)!=0)
			{
				// Only the first NAME value is read; its array slots map back to the same script
				// field names that init accepts.
				names = c.getStringArray(Contact.NAME, 0);
				if(names!=null)
				{
					if(names[Contact.NAME_GIVEN]!=null)
						fields.setProperty("name", new Value(names[Contact.NAME_GIVEN]));
					if(names[Contact.NAME_FAMILY]!=null)
						fields.setProperty("familyname", new Value(names[Contact.NAME_FAMILY]));
					if(names[Contact.NAME_SUFFIX]!=null)
						fields.setProperty("suffixname", new Value(names[Contact.NAME_SUFFIX]));
					if(names[Contact.NAME_OTHER]!=null)
						fields.setProperty("additionalname", new Value(names[Contact.NAME_OTHER]));
					if(names[Contact.NAME_PREFIX]!=null)
						fields.setProperty("title", new Value(names[Contact.NAME_PREFIX]));
				}									
			}

			// store the organization field						
			if(contactList.isSupportedField(Contact.ORG) && c.countValues(Contact.ORG)!=0)
			{
				value = c.getString(Contact.ORG, 0);
				if(value!=null)
					fields.setProperty("organization", new Value(value));
			}
			
			// store the phone fields
			if(contactList.isSupportedField(Contact.TEL))
			{
				// Each number is classified by the first matching attribute in the order work,
				// home, mobile, other-or-none, fax. A number flagged both work and fax is stored
				// as workphone, and a second number of the same kind sets the same key again.
				count = c.countValues(Contact.TEL);
				for(int i=0; i<count; i++)
				{
					// store the work phone
					if( (c.getAttributes(Contact.TEL,i)&Contact.ATTR_WORK)!=0)
					{
						// Entries with no string value are skipped rather than stored as empty.
						if( (value=c.getString(Contact.TEL,i))==null )
							continue;
						fField="workphone"; fValue = new Value(value);							
					}
					// store the home phone
					else if( (c.getAttributes(Contact.TEL,i)&Contact.ATTR_HOME)!=0)
					{
						if( (value=c.getString(Contact.TEL,i))==null )
							continue;
                            fField="homephone"; fValue = new Value(value);								
					}
					// store the mobile phone
					else if( (c.getAttributes(Contact.TEL,i)&Contact.ATTR_MOBILE)!=0)
					{
						if( (value=c.getString(Contact.TEL,i))==null )
							continue;
                            fField="mobilephone"; fValue = new Value(value);								
					}
					// store another phone
					else if( (c.getAttributes(Contact.TEL,i)&Contact.ATTR_OTHER)!=0 
						|| c.getAttributes(Contact.TEL,i)==PIMItem.ATTR_NONE )
					{
						if( (value=c.getString(Contact.TEL,i))==null )
							continue;
                            fField="otherphone"; fValue = new Value(value);								
					}
					// store a fax
					else if( (c.getAttributes(Contact.TEL,i)&Contact.ATTR_FAX)!=0)
					{
						if( (value=c.getString(Contact.TEL,i))==null )
							continue;
                            fField="faxphone"; fValue = new Value(value);								
					}
					// skip any other phone type
					else
						continue;
					
					// store the phone value				
					fields.setProperty( fField, fValue );					
				}
			}
						
			// store the email fields
			if(contactList.isSupportedField(Contact.EMAIL))
			{
				// Emails follow the same scheme with the order home, work, then other-or-none.
				// Other attribute combinations are dropped.
				count = c.countValues(Contact.EMAIL);
				for(int i=0; i<count; i++)
				{
					// store the home email address
					if( (c.getAttributes(Contact.EMAIL,i)&Contact.ATTR_HOME)!=0)
					{
						if( (value=c.getString(Contact.EMAIL,i))==null )
							continue;
                            fField="homeemail"; fValue = new Value(value);								
					}
					// store the work email address
					else if( (c.getAttributes(Contact.EMAIL,i)&Contact.ATTR_WORK)!=0)
					{
						if( (value=c.getString(Contact.EMAIL,i))==null )
							continue;
                            fField="workemail"; fValue = new Value(value);								
					}
					// store the other email address
					else if( (c.getAttributes(Contact.EMAIL,i)&Contact.ATTR_OTHER)!=0 
						|| c.getAttributes(Contact.EMAIL,i)==PIMItem.ATTR_NONE )
					{
						if( (value=c.getString(Contact.EMAIL,i))==null )
							continue;
                            fField="otheremail"; fValue = new Value(value);								
					}
					// skip any other email type
					else
						continue;
						
					// store the email address				
					fields.setProperty( fField, fValue );					
				}
			}
			//filter by a field optionally
			if(contactFilter!=null)
			{
				// The client-side check is a case-sensitive prefix match, so with filter "Sm" a
				// family name of "Smith" is kept but "smith" is skipped. Skipped contacts don't
				// count toward maxCount.
				fValue = fields.getProperty(contactField);
				if(fValue.toString()==null || !fValue.toString().startsWith(contactFilter))
					continue;
			}
					
			// store the contact, increase the retrieved contacts count and set the
			// array element
			contact = new Value(fields);
			// Indexes are consecutive from 0 within a batch because total only grows for kept
			// contacts.
			contactsArray.setElement( new Value(total++), contact );
		}
		return contactsArray;
	}
		
	/**
	 * Also called by openContactList before reopening; a close failure is ignored and leaves
	 * contactList set.
	 */
	public final void destroy()
	{
		try
		{
			if(contactList!=null)
			{
				contactList.close();
				contactList = null;
			}
		}
		catch(PIMException e)
		{
		}
	}
}
